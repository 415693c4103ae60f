/*
 * Carries one ticket check's event, client, code, tier, verdict, device and user, together with
 * the tier filter in force. Unlike ScannedData it has no time stamp but carries the filter list.
 * Every accessor is plain and keeps whatever it is given.
 */
package com.ixtavo.gatesolutions;

import java.util.ArrayList;

/**
 * One ticket check on its way to validation; the server reads it by these field names. The filter
 * list holds the tiers let in, empty when none are filtered.
 */
public class ScanData {

    private String event_name;
    private String client_name;
    private String code;
    private String tier_name;
    private String verdict;
    private String device_id;
    private String username;
    /**
     * Starts as an empty list rather than null, so a ScanData that was never given a filter can be
     * iterated without a null check. setFilterArray stores the list it is passed, so later changes
     * to that list show here.
     */
    private ArrayList<String> filterArray = new ArrayList<>();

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

    public ArrayList<String> getFilterArray() {
        return filterArray;
    }

    public void setFilterArray(ArrayList<String> filterArray) {
        this.filterArray = filterArray;
    }
}
