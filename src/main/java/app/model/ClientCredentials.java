package app.model;

/**
 * Plain mutable holder for the client id, secret and tokens. Every field is null until set, and
 * the setters accept any value, null included, without checks.
 */
public class ClientCredentials {

    private String clientId;
    private String clientSecret;
    private String accessToken;
    private String refreshToken;

    /**
     * Getter for the refresh token.
     * @return The refresh token.
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Getter for the access token.
     * @return The access token.
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Getter for the client secret.
     * @return The client secret.
     */
    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * Getter for the client id.
     * @return The client id.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Setter for the refresh token.
     * @param refreshToken The refresh token.
     */
    public void setRefreshToken(final String refreshToken) {
            this.refreshToken = refreshToken;
    }

    /**
     * Setter for the access token.
     * @param accessToken The access token.
     */
    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Setter for the client secret.
     * @param clientSecret The client secret.
     */
    public void setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
    }

    /**
     * Setter for the client id.
     * @param clientId The client id.
     */
    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

}
