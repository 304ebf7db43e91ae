/*
 * Holds control messages in a lazily created singleton queue and offers two static helpers. One
 * helper posts a message as JSON through the session's background service. The other shows a modal
 * dialog that collects a number or text answer for a message and then posts it. enqueue appends
 * non-null messages in arrival order, getMessages returns the live list, and the showing flag is
 * only set and read through its accessors.
 */
package app.forms;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.push.ApiRequest;
import app.push.NetworkTask;

import com.bosch.app.cosa.model.ControlMessageModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;

import app.config2.JsonMessages;
import app.login.DialogUtils;
import app.session.AppSession;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ein- und ausgehende Kontrollnachrichten
 */

public class ControlMessageQueue {
    /**
     * Created on the first getInstance call; resetInstance drops it, so the next call starts with
     * an empty list and showing false.
     */
    private static ControlMessageQueue instance;

    private boolean showing = false;
    /**
     * Raw list of ControlMessageModel entries in insertion order.
     */
    private List messages;

    private ControlMessageQueue() {
        messages = new ArrayList();
    }

    public static void resetInstance() {
        instance = null;
    }

    public static ControlMessageQueue getInstance() {
        if (instance == null) {
            instance = new ControlMessageQueue();
        }
        return instance;
    }

    public static void sendControlMessage(ControlMessageModel data) {
        ParameterModel parameters = AppSession.getInstance().getParameters();
        BackgroundService background = AppSession.getInstance().getBackgroundService();

        // Nothing is sent, and nothing is reported, when the parameters, the control-message URL
        // or the background service is missing, or when JsonMessages returns null for the message.
        if (parameters != null && parameters.hasUrl(ParameterModel.URL_TYPE.CONTROLMESSAGES) && background != null) {
            String json = JsonMessages.controlMessage(data);
            if (json != null) {
                ApiRequest request = new ApiRequest();
                // The JSON body travels in the request's tag, and the request is POSTed to the
                // configured control-message URL.
                request.setTag(json);
                request.setUrl(parameters.getUrl(ParameterModel.URL_TYPE.CONTROLMESSAGES));
                request.setMethod(NetworkTask.HttpMethod.POST);
                background.sendRequest(request);
            }
        }
    }

    public static void showInputDialog(final Context context, final ControlMessageModel message) {
        // Only the types "number" and "text" get an input field; any other type, such as "ok",
        // shows title and message without a field, so input stays null.
        EditText input = null;
        if(message.getType().equals("number")) {
            input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if(message.getType().equals("text")) {
            input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        final EditText finalInput = input;
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context, finalInput, message.getTitle(), message.getMessage());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(finalInput != null) {
                    // Whitespace-only text counts as empty and is not stored. For a required
                    // message it only shows a toast and sends nothing; an optional one is just
                    // dismissed. Non-empty input is stored untrimmed and sent before dismissing.
                    if(!finalInput.getText().toString().trim().equals("")) {
                        message.setValue(finalInput.getText().toString());
                        sendControlMessage(message);
                        DialogUtils.dismiss(dialog);
                    }
                    else if(message.isRequired())
                        Toast.makeText(context, R.string.input_required, Toast.LENGTH_LONG).show();
                    else
                        DialogUtils.dismiss(dialog);
                }
                else {
                    DialogUtils.dismiss(dialog);
                }
            }
        });
        // Not cancelable, so a back press or an outside tap cannot close it; only the buttons can.
        builder.setCancelable(false);

        // A cancel button is added only for optional messages whose type is not "ok".
        if(!message.getType().equals("ok") && !message.isRequired()) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogUtils.dismiss(dialog);
                }
            });
        }

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Buttons are styled in onShow, once the shown dialog has created them.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);

                if(finalInput != null) {
                    // With an input field, OK starts disabled and grey and is only enabled while
                    // the trimmed text is non-empty: "  " keeps it grey, " 7" enables it.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);

                    finalInput.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            String str = s.toString().trim();
                            if (str.length() == 0) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);
                            }
                            else {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                            }
                        }
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    });
                }
            }
        });

        dialog.show();
    }

    /**
     * Null messages are dropped; duplicates are kept.
     */
    public void enqueue(ControlMessageModel message) {
        if (message != null)
            messages.add(message);
    }

    /**
     * Returns the live list itself, so changes made by callers affect the queue.
     */
    public List getMessages() {
        return messages;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean b) {
        showing = b;
    }
}
