/*
 * Records form edits and form events as JSON objects, appends them to the app-private file
 * form.log and uploads the collected file to the log endpoint. Each log method builds an entry
 * with addCommonFields and passes it to appendToLog, which writes it followed by a comma and then
 * calls sendLog. sendLog wraps the file content in a JSON array, queues a POST and deletes the
 * file. Changes to text elements wait in pendingEntry and are merged until another element,
 * another form or an event flushes them. The public methods are synchronized on the single shared
 * instance, which also guards pendingEntry and lastSendTime.
 */
package app.forms;

import android.content.Context;

import app.push.ApiRequest;
import app.push.NetworkTask;
import app.session.AppSession;
import app.util.DateUtils;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.TextElementModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FormChangeLogger {
    private static FormChangeLogger instance;

    /**
     * Values for the "type" field of an entry; logValueChange sets ITEM_VALUE_CHANGED, and
     * logMultiGroupChange compares eventType with EVENT_MULTIPLY_GROUP_ADDED.
     */
    public static String ITEM_VALUE_CHANGED = "item_value_changed";
    public static String EVENT_FORM_CREATED = "event_form_created";
    public static String EVENT_FORM_DELETED = "event_form_deleted";
    public static String EVENT_FORM_SENT = "event_form_sent";
    public static String EVENT_MULTIPLY_GROUP_ADDED = "event_multiply_group_added";
    public static String EVENT_MULTIPLY_GROUP_REMOVED = "event_multiply_group_removed";

    /**
     * Last value change of a text element, held in memory and not yet written; it stays out of the
     * file until a later change or an event flushes it.
     */
    private JSONObject pendingEntry = null;
    /**
     * Time of the last queued upload in epoch milliseconds; while it is 0 the elapsed time is the
     * full clock value, so the first send is not held back by the interval.
     */
    private long lastSendTime = 0;

    private FormChangeLogger()  {
    }

    private synchronized void addCommonFields(JSONObject entry, FormDocumentModel formDocModel) {
        try {
            DriverModel driver = AppSession.getInstance().getDriver();

            entry.put("form_identifier", formDocModel.getIdentifier());
            // Without a server entity id, the first occurrence of "<form identifier>_" is removed
            // from the temporary identifier; Pattern.quote keeps characters such as dots literal.
            // Example: identifier "F1" and temp "F1_abc" give "abc".
            entry.put("entity_id", formDocModel.getEntityId() != null ? formDocModel.getEntityId() : formDocModel.getTempIdentifier().replaceFirst(Pattern.quote(formDocModel.getIdentifier() + "_"), ""));
            entry.put("app_timestamp", DateUtils.formatIsoDateTimeMillis(System.currentTimeMillis()));
            // org.json removes a key when its value is put as null, so entries without a driver
            // carry no user_id field.
            entry.put("user_id", driver != null ? driver.getUserId() : null);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every append starts a send attempt; when sendLog returns early, the entry stays in the file
     * and goes out with a later attempt.
     */
    private synchronized void appendToLog(String entryString) {
        String FILENAME = "form.log";
        Context context = MainActivity.getInstance();
        FileOutputStream fos;
        try {
            // MODE_APPEND keeps earlier entries, so the file holds a run of comma-terminated
            // objects without brackets, such as {a},{b},.
            fos = context.openFileOutput(FILENAME, Context.MODE_APPEND);
            try {
                fos.write((entryString + ",").getBytes());
            } finally {
                fos.close();
            }

            sendLog();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static FormChangeLogger getInstance() {
        if (instance == null)instance = new FormChangeLogger();
        return instance;
    }

    public synchronized void logValueChange(FormDocumentModel formDocModel,
                                            FormElementModel element, String oldValue, String newValue) {
        // Equal values, including two nulls, log nothing and leave any pending entry as it is.
        if(!Objects.equals(oldValue, newValue)) {
            // now we have a value changed event, lets check if we should log
            ParameterModel params = AppSession.getInstance().getParameters();
            if(params == null || !params.isLogFormChanges()) return;

            try {
                // A pending entry is merged when its entity id (worked out as in addCommonFields)
                // and its element id match: only new_value and the timestamp change. Typing "a",
                // "ab", "abc" over "" therefore yields one entry with old_value "" and new_value
                // "abc".
                if(pendingEntry != null) {
                    // now check if the entry ia the same as the next one, if yes change the new_value
                    if (pendingEntry.getString("entity_id").equals(formDocModel.getEntityId() != null ?
                            formDocModel.getEntityId() : formDocModel.getTempIdentifier().replaceFirst(Pattern.quote(formDocModel.getIdentifier() + "_"), ""))) {

                        if (pendingEntry.getString("element_identifier").equals(element.getIdentifier())) {
                            pendingEntry.put("new_value", newValue);
                            pendingEntry.put("app_timestamp"
                                    , DateUtils.formatIsoDateTimeMillis(System.currentTimeMillis()));
                            return;
                        }
                    }
                    // no other pending entry for same form/value, so log the pending entry
                    appendToLog(pendingEntry.toString());
                    pendingEntry = null;
                }
                JSONObject entry = new JSONObject();
                addCommonFields(entry, formDocModel);
                entry.put("type", FormChangeLogger.ITEM_VALUE_CHANGED);
                entry.put("element_identifier", element.getIdentifier());
                entry.put("old_value", oldValue);
                entry.put("new_value", newValue);
                // Only text elements are held back; entries for every other element type are
                // written at once.
                if(element instanceof TextElementModel) {
                    // remember this entry so we can update it with the next value change
                    // this is to avoid a lot of entries when a text input is left without leaving the EditText
                    // char by char
                    pendingEntry = entry;
                } else
                    appendToLog(entry.toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public synchronized void logFormEvent(FormDocumentModel formDocModel, String eventType) {
        logFormEventWithEntity(formDocModel, eventType, null);
    }

    public synchronized void logFormEventWithEntity(FormDocumentModel formDocModel, String eventType, String itemIdentifier) {
        ParameterModel params = AppSession.getInstance().getParameters();
        if(params == null || !params.isLogFormChanges()) return;
        JSONObject entry = new JSONObject();
        try {
            // flush pending log entry
            if(pendingEntry != null) {
                // Events flush the pending text change first, so the file keeps the order in which
                // things happened.
                appendToLog(pendingEntry.toString());
                pendingEntry = null;
            }
            addCommonFields(entry, formDocModel);
            entry.put("form_identifier", formDocModel.getIdentifier());
            entry.put("type", eventType);
            // A given item identifier replaces the entity_id that addCommonFields set.
            if(itemIdentifier != null)
                entry.put("entity_id", itemIdentifier);
            appendToLog(entry.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void logMultiGroupChange(FormDocumentModel formDocModel, String entityId, String eventType) {
        ParameterModel params = AppSession.getInstance().getParameters();
        if(params == null || !params.isLogFormChanges()) return;
        JSONObject entry = new JSONObject();
        try {
            // flush pending log entry
            if(pendingEntry != null) {
                appendToLog(pendingEntry.toString());
                pendingEntry = null;
            }
            addCommonFields(entry, formDocModel);
            entry.put("type", eventType);
            // An added group reports the id as new_value; every other event type reports it as
            // old_value.
            if(eventType.equals(EVENT_MULTIPLY_GROUP_ADDED))
                entry.put("new_value", entityId);
            else
                entry.put("old_value", entityId);
            appendToLog(entry.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns early and leaves the file as it is when parameters or the log URL are missing, when
     * the send interval has not passed since lastSendTime, or when the file is absent or empty. An
     * interval of 0 or less turns the wait off.
     */
    public synchronized void sendLog() {
        String FILENAME = "form.log";
        // The service sends the log, also while no activity is there.
        Context context = AppSession.getInstance().getBackgroundService();

        ParameterModel params = AppSession.getInstance().getParameters();
        if (params == null)return;
        String url = params.getUrl(ParameterModel.URL_TYPE.LOG);
        if (url == null || url.isEmpty())return;
        String json = "";
        // skip if the last call is within the grace period
        if (params.getLogFormChangesSendInterval() > 0 &&
            (System.currentTimeMillis() - lastSendTime) < params.getLogFormChangesSendInterval()) {
            return;
        }
        // The service context and the activity context used by appendToLog both resolve to the
        // app's private files directory, so this is the same file.
        File file = new File(context.getFilesDir(), FILENAME);
        if (!file.exists() || file.length() == 0)return;
        try {
            BufferedReader input = new BufferedReader(new InputStreamReader(context.openFileInput(FILENAME)));
            StringBuilder buffer = new StringBuilder();
            buffer.append("[");
            String line;
            try {
                while((line = input.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
            } finally {
                input.close();
            }
            // deleting the last new line before closing the array
            buffer.deleteCharAt(buffer.length() - 1);
            // Example: the file content {a},{b}, is read as one line, giving "[{a},{b},\n";
            // removing the newline and then the comma yields "[{a},{b}]".
            json = buffer.toString();
            // deleting the last comma before closing the array
            json = json.substring(0, json.length() - 1);
            json += "]";
            input.close();
            ApiRequest request = new ApiRequest();
            request.setUrl(params.getUrl(ParameterModel.URL_TYPE.LOG) + "/forms");
            request.setMethod(NetworkTask.HttpMethod.POST);
            request.setTag(json);
            // The time is taken when the request is queued, not when it finishes, and the file is
            // removed right after queueing; entries written later start a new file.
            lastSendTime = System.currentTimeMillis();
            AppSession.getInstance().getBackgroundService().enqueue(request);
            // the log has been handed over to the request, so delete the log file
            file.delete();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
