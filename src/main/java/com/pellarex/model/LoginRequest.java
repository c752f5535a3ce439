/*
 * Holds the username and password that Gson turns into the JSON body of the login call.
 */
package com.pellarex.model;

public class LoginRequest {
    private final String username;
    private final String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
