/*
 * Holds one recorded ticket check: the event and client, the code and its tier, the verdict given,
 * the device and user that made it, and when it was made. Its fields are ScanData's plus
 * time_stamp, and every accessor is plain.
 */
package com.ixtavo.gatesolutions;

/**
 * One stored check of a ticket, as the Scanned_Data table and the server hold it.
 */
public class ScannedData {

    private String event_name;
    private String client_name;
    private String code;
    private String tier_name;
    private String verdict;
    private String device_id;
    private String username;
    /**
     * Kept as a String, so whatever format the table or the server uses passes through unchanged.
     */
    private String time_stamp;

    public String getEvent_name() {
        return event_name;
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public String getClient_name() {
        return client_name;
    }

    public void setClient_name(String client_name) {
        this.client_name = client_name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTier_name() {
        return tier_name;
    }

    public void setTier_name(String tier_name) {
        this.tier_name = tier_name;
    }

    public String getVerdict() {
        return verdict;
    }

    public void setVerdict(String verdict) {
        this.verdict = verdict;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTime_stamp() {
        return time_stamp;
    }

    public void setTime_stamp(String time_stamp) {
        this.time_stamp = time_stamp;
    }
}
