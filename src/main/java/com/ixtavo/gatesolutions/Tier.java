/*
 * Plain data holder for one tier of a client's event: its name and an int total, each read and
 * written through getters and setters with no checks.
 */
package com.ixtavo.gatesolutions;

public class Tier {

    private String client_name;
    private String event_name;


    private String tierName;
    /**
     * Stays 0 until setTotal is called.
     */
    private int total;

    public String getClient_name() {
        return client_name;
    }

    public void setClient_name(String client_name) {
        this.client_name = client_name;
    }

    public String getEvent_name() {
        return event_name;
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public String getTierName() {
        return tierName;
    }

    public void setTierName(String tierName) {
        this.tierName = tierName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
