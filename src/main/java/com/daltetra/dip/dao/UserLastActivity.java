/*
 * Holds one user's activity timestamps, keyed by login; construction sets only the login, so every
 * time starts at 0.
 */
package com.daltetra.dip.dao;

/**
 * When a user last authenticated, successfully or not, and last called this program (ms since the
 * epoch; 0 when never).
 */
public class UserLastActivity {
    public String login;
    public long lastSuccessfulLogin;
    public long lastFailedLogin;
    public long lastSessionActivity;

    public UserLastActivity(String login) {
        this.login = login;
    }
}
