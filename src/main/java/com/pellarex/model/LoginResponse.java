/*
 * Reply of login, register and refreshToken: the access token, the refresh token and the user's
 * profile, each null when absent.
 */
package com.pellarex.model;

public class LoginResponse {
    private String access;
    private String refresh;
    private UserProfile user;

    public String getAccess() { return access; }
    public String getRefresh() { return refresh; }
    public UserProfile getUser() { return user; }
}
