package app.model;

import java.net.HttpURLConnection;

import lombok.Getter;

/**
 * Field names do not match the properties: the result code is kept in message, the message in
 * payload and the payload object in body.
 */
public class ResponseData {

    private int statusCode;

    private int message;
    private String payload;
    private long timestamp;
    private Object body;
    /**
     * Lombok generates getRetryCount and getLocation for these fields.
     */
    @Getter
    private int retryCount;

    @Getter
    private String location;

    /**
     * Getter for the property resultCode
     * @return current resultCode
     */
    public int getResultCode() {
        // Reads the message field, which setResultCode writes.
        return message;
    }

    /**
     * Getter for property payload
     * @return currently set payload object
     */
    public Object getPayload() {
        return body;
    }

    /**
     * Getter for property message.
     * @return currently set message
     */
    public String getMessage() {
        return payload;
    }

    /**
     * Getter for property statusCode.
     * @return currently set HTTP status code
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Set the timestamp.
     * @param timestamp The timestamp.
     */
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Set the result code.
     * @param resultCode The result code
     */
    public void setResultCode(final int resultCode) {
        this.message = resultCode;
    }

    /**
     * Set the payload.
     * @param payload The payload to be set.
     */
    public void setPayload(final Object payload) {
        this.body = payload;
    }

    /**
     * Set the message.
     * @param message The message
     */
    public void setMessage(final String message) {
        this.payload = message;
    }

    /**
     * Setter for property statusCode.
     * @param statusCode New value of property statusCode.
     */
    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Setter for property retryCount.
     * @param retryCount New value of property retryCount.
     */
    public void setRetryCount(final int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Set location of a post resource creation. This can be null if no resource is created.
     * @param location The location add.
     */
    public void setLocation(final String location) {
        this.location = location;
    }

    /**
     * Checks if the resonse's status code indicates success or not.
     * @return {@code true} if the status code between 200 and 399, included; {@code false} otherwise
     */
    public boolean isSuccessful() {
        // Status codes 200 to 399 inclusive count as success; an unset status code of 0 counts as
        // failure.
        return getStatusCode() >= HttpURLConnection.HTTP_OK && getStatusCode() < HttpURLConnection.HTTP_BAD_REQUEST;
    }
}
