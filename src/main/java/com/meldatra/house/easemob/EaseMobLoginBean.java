package com.meldatra.house.easemob;

/**
 * The customer-service chat login: user name and token from the server.
 */
public class EaseMobLoginBean {
    private String username;
    private String token;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
