/*
 * Holds one stored push notification: an id, three text fields and three timestamps, with getters
 * and setters used by the DAO's row mapping. toJson builds a JSON view with the keys title, msg,
 * deadline, received and type, and formats the two dates through DateUtils.
 */
package app.push2;

import app.util.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
  /**
   * The DAO's insert writes an id of 0 as NULL so that the table assigns one.
   */
  private int id;

  private String title;

  private String message;

  private String type;

  // when the app received the message
  private Date receivedAt;

  private Date alarmDeadline;

  // when the push was triggered on server
  private Date serverSentAt;

  public JSONObject toJson() {
    final var json = new JSONObject();
    try {
      json.put("title", getTitle());
      json.put("msg", getMessage());
      // Both alarmDeadline and receivedAt must be set, because a null one throws before its key is
      // put.
      json.put("deadline", DateUtils.formatIsoDateTimeMillis(getAlarmDeadline().getTime()));
      json.put("received", DateUtils.formatIsoDateTimeMillis(getReceivedAt().getTime()));
      json.put("type", getType());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  public Date getAlarmDeadline() {
    return alarmDeadline;
  }

  public int getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }

  public Date getReceivedAt() {
    return receivedAt;
  }

  public Date getServerSentAt() {
    return serverSentAt;
  }

  public String getTitle() {
    return title;
  }

  public String getType() {
    return type;
  }

  public void setAlarmDeadline(Date alarmDeadline) {
    this.alarmDeadline = alarmDeadline;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setReceivedAt(Date receivedAt) {
    this.receivedAt = receivedAt;
  }

  public void setServerSentAt(Date serverSentAt) {
    this.serverSentAt = serverSentAt;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setType(String type) {
    this.type = type;
  }
}
