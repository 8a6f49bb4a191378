package com.telrerix.eventsential.model;

/**
 * Login credentials for the third-party community service.
 */
public final class HLAccountInfo {
    private final String username;
    private final String password;

    public HLAccountInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** Both a user name and a password are needed; blank ones count as missing. */
    public boolean isValid() {
        return username != null && !username.trim().isEmpty()
                && password != null && !password.trim().isEmpty();
    }
}
