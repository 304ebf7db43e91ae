/*
 * Holds one message's source, timestamp, text, id, direction and separator flags, plus a delivery
 * status that observers can watch. As a result listener, it receives a push response in
 * publishResult, turns it into SUCCESS or FAILED, and notifies its observers. It also observes
 * other objects and passes their notifications on to its own observers.
 */
package com.bosch.app.cosa.model;

import app.model.ReflectiveObservable;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.ResultListener;

import app.util.DateUtils;

import java.util.Observable;
import java.util.Observer;

public class MessageModel extends ReflectiveObservable implements Observer, ResultListener {

    public enum STATUS {
        TO_SEND, SENT, SUCCESS, FAILED
    }

    /**
     * Starts at SUCCESS, so a model whose status is never set reports success.
     */
    private STATUS currentStatus = STATUS.SUCCESS;
    private String source;
    private String timestamp;
    private String contents;
    private boolean toVehicle;
    private int id;
    private boolean seperator;


    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Both overloads store a String, so getTimestamp returns text whichever setter was used.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = DateUtils.formatIsoDateTimeMillis(timestamp);
    }

    public String getContents() {
        return contents;
    }

    public STATUS getCurrentStatus() {
        return currentStatus;
    }

    public int getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isSeperator() {
        return seperator;
    }

    public boolean isToVehicle() {
        return toVehicle;
    }

    @Override
    public void publishResult(ResponseData response, SecurityHeader headers) {
        // Only status 201 counts as success; a null response or any other code, such as 200, gives
        // FAILED.
        if (response != null && response.getStatusCode() == 201) {
            this.setCurrentStatus(STATUS.SUCCESS);
        } else {
            this.setCurrentStatus(STATUS.FAILED);
        }
        setChanged();
        notifyObservers();

    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    /**
     * Status is the only field whose setter notifies observers; the other setters change state
     * silently.
     */
    public void setCurrentStatus(STATUS currentStatus) {
        this.currentStatus = currentStatus;
        setChanged();
        notifyObservers();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSeperator(boolean seperator) {
        this.seperator = seperator;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setToVehicle(boolean toVehicle) {
        this.toVehicle = toVehicle;
    }

    /**
     * Passes on any notification from an observed object to this model's observers and drops its
     * data argument.
     */
    @Override
    public void update(Observable observable, Object data) {
        this.setChanged();
        this.notifyObservers();
    }

}
