/*
 * Holds one event's fields as they pass between the local store and the screens. Each field has a
 * plain getter and setter with no checks, so any value, including null, is kept as given.
 */
package com.ixtavo.gatesolutions;

/**
 * Plain data holder for a client's event as stored in the Events table.
 */
public class Event {

    private String clientName;
    private String eventName;
    private String eventDate;
    private String eventVenue;
    /**
     * An int, so an event whose total was never set reads 0. The tests set it to the number of
     * sample barcodes, seven.
     */
    private int totalTickets;
    /**
     * The tests store "summary" here, and the report and reset dialogs then accept that value and
     * refuse any other.
     */
    private String summaryPassword;
    /**
     * Kept as free text; the tests store "active".
     */
    private String eventStatus;

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getEventVenue() {
        return eventVenue;
    }

    public void setEventVenue(String eventVenue) {
        this.eventVenue = eventVenue;
    }

    public int getTotalTickets() {
        return totalTickets;
    }

    public void setTotalTickets(int totalTickets) {
        this.totalTickets = totalTickets;
    }

    public String getSummaryPassword() {
        return summaryPassword;
    }

    public void setSummaryPassword(String summaryPassword) {
        this.summaryPassword = summaryPassword;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }
}
