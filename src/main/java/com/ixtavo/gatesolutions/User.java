/*
 * Keeps the user's client, name, passcode and access level as LoginActivity copies them from the
 * Users row. Passcode and access level have setters only, so nothing reads them back through this
 * class.
 */
package com.ixtavo.gatesolutions;

/**
 * Plain data holder for the logged-in user: client, name, passcode and access level.
 */
public class User {

    private String client_name;
    private String username;
    private String passcode;
    private String accesslevel;

    public String getClient_name() {
        return client_name;
    }

    public void setClient_name(String client_name) {
        this.client_name = client_name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public void setAccesslevel(String accesslevel) {
        this.accesslevel = accesslevel;
    }
}
