package com.ixtavo.gatesolutions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void offlineFirstRunOpensLoadNewEventThenAutoLogsIn() throws Exception {
        goOffline();
        Splash splash = launch();
        LoadNewEvent loadNewEvent = follow(splash, LoadNewEvent.class);
        assertEquals("user", GateSolutions.getInstance().getCurrentUser().getUsername());
        assertEquals("SAMPLE_CLIENT", GateSolutions.getInstance().getCurrentUser().getClient_name());
    }
}
