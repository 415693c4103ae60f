package com.ixtavo.gatesolutions;

/**
 * Plain data holder for one ticket barcode of a client's event and the tier it belongs to.
 */
public class Barcode {

    private String client_name;
    private String event_name;
    private String code;
    private String tier;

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTier() {
        return tier;
    }

    public void setTier(String tier) {
        this.tier = tier;
    }
}
