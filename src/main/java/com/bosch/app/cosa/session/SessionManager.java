package com.bosch.app.cosa.session;

import network.HttpClient;

import app.login.Base64Options;

/**
 * Hands out the network agent of the running session: the same HttpClient that BackgroundService
 * sends with.
 */
public class SessionManager {
    private static SessionManager instance;

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public HttpClient getNetworkAgent() {
        return HttpClient.create(BackgroundServiceConnection.getInstance().getService(), new Base64Options());
    }
}
