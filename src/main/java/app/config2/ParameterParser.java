/*
 * Turns a server configuration JSON string into a ParameterModel and also pushes some settings
 * straight into shared application state. parse reads the top-level object and its required "urls"
 * object, and copies flags, numbers and strings into the model. It also builds lists for location
 * providers, phone contacts, features, reject options, empty-trip options, clients, order types
 * and connected sdis. Image format and quality go to the AppSession singleton, and the map size
 * limit goes to a static field of StaticMapUrls. A background URL goes to MainActivity, and
 * control messages go to the ControlMessageQueue singleton through parseControlMessages.
 */
package app.config2;

import android.graphics.Bitmap;

import app.data.StaticMapUrls;
import app.forms.ControlMessageQueue;
import app.session.AppSession;
import app.util.StringUtils;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.ControlMessageModel;
import com.bosch.app.cosa.model.OrderRejectOptionModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TelefonModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each parse call with JSON present builds a new model and writes to the shared singletons again,
 * so calling it twice repeats those side effects.
 */
public class ParameterParser extends JsonModelParser {

    /**
     * Holds the model built by the latest parse with JSON present, and is what parse returns; it
     * stays null until then.
     */
    private ParameterModel parameters = null;

    public ParameterParser(String paras) {
        super(paras);
    }

    /**
     * Converts each object in the array into a ControlMessageModel and enqueues it in array order.
     * A JSONException on one element is printed and that element is skipped, so the remaining
     * entries are still processed. A null array does nothing.
     */
    private void parseControlMessages(JSONArray data) {
        if (data != null) {
            ControlMessageQueue cmq = ControlMessageQueue.getInstance();
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject jo = data.getJSONObject(i);
                    if (jo != null) {
                        ControlMessageModel ctrMsg = new ControlMessageModel();
                        ctrMsg.setType(getString(jo, "type"));
                        ctrMsg.setIdentifier(getString(jo, "identifier"));
                        ctrMsg.setTitle(getString(jo, "title"));
                        ctrMsg.setMessage(getString(jo, "message"));
                        ctrMsg.setRequired(getBoolean(jo, "required"));
                        // The value is set to null explicitly rather than read from the JSON.
                        ctrMsg.setValue(null);
                        cmq.enqueue(ctrMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public ParameterModel parse() throws JSONException {
        // Without a JSON string nothing is parsed, and the current field value is returned, which
        // is null on a new parser.
        if (json != null) {
            parameters = new ParameterModel();

            // A malformed string or a missing "urls" object throws JSONException here and aborts
            // the parse. The parameters field then holds the empty model created just above.
            JSONObject jparam = new JSONObject(json);
            JSONObject ural = jparam.getJSONObject("urls");

            parameters.setName(getString(jparam, "name"));
            parameters.setGeoLocatingFrequency(getInteger(jparam, "geoLocatingFrequency"));
            parameters.setGeoLocationFlush(getInteger(jparam, "geoLocatingFlush"));
            parameters.setGeoLocationOnStateChange(getBoolean(jparam, "geoLocatingOnStateChange"));
            parameters.setRetryInterval(getInteger(jparam, "retryInterval"));
            parameters.setPinTimeout(getInteger(jparam, "pinTimeout"));
            parameters.setMaxAge(getInteger(jparam, "maxAge"));
            parameters.setMaxAge401(getInteger(jparam, "maxAge401"));
            parameters.setMaxAge500(getInteger(jparam, "maxAge500"));
            parameters.setGmApiKey(getString(jparam, "gmk"));
            parameters.setLoadPreviewPdfInBackground(getBoolean(jparam, "loadPreviewPdfInBackground"));
            parameters.setShowPdfPreviewButton(getBoolean(jparam, "showPdfPreviewButton"));
            parameters.setShowGrenzuebergangWarnung(getBoolean(jparam, "showGrenzuebergangWarning"));
            // The OrDefault getters supply the fallback shown when the key is absent, for example
            // true for syncFormUploadProgress.
            parameters.setSyncFormUploadProgress(getBooleanOrDefault(jparam, "syncFormUploadProgress", true));
            parameters.setAllowMapSatelliteSwitch(getBooleanOrDefault(jparam, "allowMapSatelliteSwitch", false));
            parameters.setDisableMapPreviews(getBooleanOrDefault(jparam, "disableMapPreviews", false));
            parameters.setEmbeddFormImagesInJson(getBooleanOrDefault(jparam, "embeddFormImagesInJson", false));

            // When the key is present it replaces the model's provider list. The list is cleared
            // first, then each comma-separated name is trimmed and matched case-insensitively.
            // Unknown names are skipped, so "fusedLocationProvider, gps" yields only
            // FUSED_LOCATION_PROVIDER, and a value with no known name leaves the list empty.
            if (jparam.has("enabledLocationProviders")) {
                parameters.clearLocationProviders();
                // comma separated list of provider names
                for (String p : getString(jparam, "enabledLocationProviders").split(",")) {
                    if (p != null) {
                        p = p.trim();

                        if (p.equalsIgnoreCase("fusedLocationProvider")) {
                            parameters.addLocationProvider(ParameterModel.LOCATION_PROVIDER.FUSED_LOCATION_PROVIDER);
                        } else if (p.equalsIgnoreCase("nativeLocationProvider")) {
                            parameters.addLocationProvider(ParameterModel.LOCATION_PROVIDER.ANDROID_NATIVE);
                        }
                    }
                }
            }

            // Only the exact lowercase strings jpg, jpeg, png and webp change the session image
            // format. Any other value, such as "JPG", leaves the current format in AppSession
            // untouched.
            if (jparam.has("imageCompressFormat")) {
                String fmt = getString(jparam, "imageCompressFormat");

                switch (fmt) {
                    case "jpg":
                    case "jpeg":
                        AppSession.getInstance().setImageFormat(Bitmap.CompressFormat.JPEG);
                        break;
                    case "png":
                        AppSession.getInstance().setImageFormat(Bitmap.CompressFormat.PNG);
                        break;
                    case "webp":
                        AppSession.getInstance().setImageFormat(Bitmap.CompressFormat.WEBP);
                        break;
                }
            }

            // Quality is applied only within 1..100: 85 replaces the session quality, while 0 or
            // 150 keep the existing one.
            if (jparam.has("imageCompressQuality")) {
                Integer q = getInteger(jparam, "imageCompressQuality");
                if (q > 0 && q <= 100) {
                    AppSession.getInstance().setImageQuality(q);
                }
            }

            // The map size is clamped to 640..2048 on the static StaticMapUrls field: 500 becomes
            // 640, 3000 becomes 2048 and 1200 stays 1200. The raw value is written first and then
            // overridden when it is out of range.
            double maxMapSize = getDouble(jparam, "maxMapPixel");
            StaticMapUrls.maxSize = maxMapSize;
            if (maxMapSize < 640) {
                StaticMapUrls.maxSize = 640;
            } else if (maxMapSize > 2048) {
                StaticMapUrls.maxSize = 2048;
            }
            // Decryption runs only when "gm" exists and is not JSON null. The "logo" value is
            // passed as the first argument and "gm" as the second to StringUtils.decryptAes, and
            // the result is stored in the model.
            if (jparam.has("gm") && !jparam.isNull("gm")) {
                //if there is a GM, store it in the parameterModel
                String crypt = getString(jparam,"gm");
                String gmapSecret = getString(jparam,"logo");
                String gms = StringUtils.decryptAes(gmapSecret, crypt);
                parameters.setGms(gms);
            }

            parameters.setSoundRepeat(getInteger(jparam, "soundRepeat"));

            // These three reminder settings are set only when their keys exist, so otherwise the
            // model keeps its own values.
            if (jparam.has("startReminderImmediately")) {
                parameters.setReminderStartsImmediately(getBoolean(jparam, "startReminderImmediately"));
            }

            if (jparam.has("reminderStartDelay")) {
                parameters.setReminderStartDelay(getLong(jparam, "reminderStartDelay"));
            }
            if (jparam.has("reminderStupidInterval")) {
                parameters.setReminderStupidInterval(getBoolean(jparam, "reminderStupidInterval"));
            }

            // The same "logo" value passed to decryption above is also stored as the logo URL.
            parameters.setUrl_logo(getString(jparam, "logo"));

            // The background is applied at once through the MainActivity instance with the current
            // session config and is not stored in the model. A MainActivity instance must
            // therefore exist when this key is present.
            if (jparam.has("mandantSpecificBackgroundURL")) {
                String mandantSpecificBackgroundURL = getString(jparam, "mandantSpecificBackgroundURL");
                MainActivity.getInstance().setBackgroundImage(AppSession.getInstance().getConfig(), mandantSpecificBackgroundURL);
            }

            parameters.setImageMaxPixels(getInteger(jparam, "imageMaxPixels"));
            parameters.setDiagCodeMinLength(getInteger(jparam, "odb2MinLength"));

            parameters.setVertragspartner(getString(jparam, "vertragspartner"));
            parameters.setCompleteLogoutPin(getString(jparam, "completeLogoutPin"));
            parameters.setAnhKennzeichen(getString(jparam, "anhKennzeichen"));
            parameters.setKennzeichen(getString(jparam, "kennzeichen"));
            parameters.setFrachtfuehrer(getString(jparam, "frachtfuehrer"));
            parameters.setZugnummer(getString(jparam, "zugnummer"));
            parameters.setNutzlastAnhaenger(getString(jparam, "nutzlastAnhaenger"));
            parameters.setNutzlastLkw(getString(jparam, "nutzlastLkw"));

            parameters.setCheckOpenFormsOnLogout(getBoolean(jparam, "checkOpenFormsOnLogout"));
            parameters.setHideQueueButton(getBoolean(jparam, "hideQueueButton"));
            parameters.setShowPTVDeviceIdButton(getBoolean(jparam, "showPTVDeviceIdButton"));
            parameters.setShowVinInTourOverview(getBoolean(jparam, "showVinInTourOverview"));
            parameters.setShowStellplatzInTourOverview(getBoolean(jparam, "showStellplatzInTourOverview"));
            parameters.setShowStatusHistory(getBoolean(jparam, "showStatusHistory"));
            parameters.setDriverLoginWithUsernamePassword(getBoolean(jparam, "driverLoginWithUsernamePassword"));
            parameters.setOrderAllowStatusUndo(getBoolean(jparam, "orderAllowStatusUndo"));
            parameters.setHideLanguageButton(getBoolean(jparam, "hideLanguageButton"));
            parameters.setHidePermissionButton(getBoolean(jparam, "hidePermissionButton"));
            parameters.setConfirmChangeLkw(getBoolean(jparam, "confirmLogoutLKW"));
            // The truck id comes from the top-level "id" key.
            parameters.setLkwId(getInteger(jparam, "id"));
            parameters.setDisplayPhoneButtonWithoutPhoneFunctionality(getBoolean(jparam, "displayPhoneNumberWithoutPhoneCapability"));
            parameters.setForceRestart(getBoolean(jparam, "forceRestart"));
            parameters.setForceAutostart(getBoolean(jparam, "forceAutostart"));
            parameters.setHideBenachrichtigungsButton(getBoolean(jparam, "hideNotificationsButton"));
            parameters.setSendAppSettings(getBoolean(jparam, "sendAppSettings"));

            // Both intervals arrive in seconds and are stored in milliseconds, so 300 becomes
            // 300000.
            parameters.setSendAppSettingsInterval(getLong(jparam, "sendAppSettingsInterval")*1000L);
            parameters.setLogFormChangesSendInterval(getLong(jparam, "logFormChangesSendInterval")*1000L);

            // Each endpoint URL is read from the "urls" object. Some keys differ from the enum
            // names, such as "download" for FILES and "attachment" for ATTACHMENTS.
            parameters.setUrl(ParameterModel.URL_TYPE.DRIVERS, getString(ural, "drivers"));
            parameters.setUrl(ParameterModel.URL_TYPE.FORMS, getString(ural, "forms"));
            parameters.setUrl(ParameterModel.URL_TYPE.IMAGES, getString(ural, "images"));
            parameters.setUrl(ParameterModel.URL_TYPE.LOCATIONS, getString(ural, "locations"));
            parameters.setUrl(ParameterModel.URL_TYPE.MESSAGES, getString(ural, "messages"));
            parameters.setUrl(ParameterModel.URL_TYPE.ORDERS, getString(ural, "orders"));
            parameters.setUrl(ParameterModel.URL_TYPE.SERVICES, getString(ural, "services"));
            parameters.setUrl(ParameterModel.URL_TYPE.STATES, getString(ural, "states"));
            parameters.setUrl(ParameterModel.URL_TYPE.GARAGES, getString(ural, "garages"));
            parameters.setUrl(ParameterModel.URL_TYPE.TRUCKS, getString(ural, "trucks"));
            parameters.setUrl(ParameterModel.URL_TYPE.TOURS, getString(ural, "tours"));
            parameters.setUrl(ParameterModel.URL_TYPE.TOURDATES, getString(ural, "tourdates"));
            parameters.setUrl(ParameterModel.URL_TYPE.DOCUMENTS, getString(ural, "documents"));
            parameters.setUrl(ParameterModel.URL_TYPE.LOG, getString(ural, "log"));
            parameters.setUrl(ParameterModel.URL_TYPE.TARIFPOLYGONE, getString(ural, "tarifpolygone"));
            parameters.setUrl(ParameterModel.URL_TYPE.CONTROLMESSAGES, getString(ural, "controlmessages"));
            parameters.setUrl(ParameterModel.URL_TYPE.MTAN, getString(ural, "mtan"));
            parameters.setUrl(ParameterModel.URL_TYPE.PUSH_RECEIVED, getString(ural, "pushreceived"));
            parameters.setUrl(ParameterModel.URL_TYPE.FILES, getString(ural, "download"));
            parameters.setUrl(ParameterModel.URL_TYPE.ATTACHMENTS, getString(ural, "attachment"));
            parameters.setUrl(ParameterModel.URL_TYPE.APP_SETTINGS, getString(ural, "app_settings"));
            parameters.setUrl(ParameterModel.URL_TYPE.MANUAL, getString(ural, "manual"));

            // DIAGCODES prefers the "diagcodes" key and falls back to "odb2codes" only when
            // "diagcodes" is absent.
            if (ural.has("diagcodes")) {
                parameters.setUrl(ParameterModel.URL_TYPE.DIAGCODES, getString(ural, "diagcodes"));
            } else {
                parameters.setUrl(ParameterModel.URL_TYPE.DIAGCODES, getString(ural, "odb2codes"));
            }

            parameters.setUrl(ParameterModel.URL_TYPE.DESTINATIONS, getString(ural, "destinations"));

            // Contacts use the plain JSONObject.getString. A contact missing name, phone or role
            // therefore throws JSONException, which aborts the entire parse.
            if (jparam.has("tels")) {
                JSONArray tels = jparam.getJSONArray("tels");
                for (int i = 0; i < tels.length(); i++) {
                    TelefonModel t = new TelefonModel();
                    JSONObject p = tels.getJSONObject(i);

                    String name = p.getString("name");
                    String phone = p.getString("phone");
                    String role = p.getString("role");

                    t.setName(name);
                    t.setPhone(phone);
                    t.setRole(role);
                    // Every contact loaded from parameters is marked as not being an order number.
                    t.setOrderNumber(false);

                    parameters.addTelefonModel(t);
                }
            }

            // Control messages go to the queue singleton, not into the model.
            if (jparam.has("controlMessages")) {
                JSONArray data = jparam.getJSONArray("controlMessages");
                parseControlMessages(data);
            }

            // The object form "features_ext" takes priority. Each key is a feature id whose object
            // gives a title, an icon and an optional translateLocal flag that defaults to true.
            // names() returns null for an empty object, which the loop condition guards against.
            if (jparam.has("features_ext")) {
                JSONObject featuresExt = jparam.getJSONObject("features_ext");

                JSONArray keys = featuresExt.names();
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    JSONObject feature = featuresExt.getJSONObject(keys.optString(i));
                    if (feature != null) {
                        String txt = getString(feature, "title");
                        String faIcon = getString(feature, "faIcon");
                        boolean translate = true;
                        if (feature.has("translateLocal")) {
                            translate = getBoolean(feature, "translateLocal");
                        }

                        String id = keys.optString(i);
                        parameters.addFeature(id, txt, faIcon, translate);
                    }
                }
            } else if (jparam.has("features")) {
                // This array is read only when "features_ext" is absent. Each entry is a bare id
                // added with an empty title and icon and with translation off.
                JSONArray features = jparam.getJSONArray("features");
                for (int i = 0; i < features.length(); i++) {
                    parameters.addFeature(features.getString(i), "", "", false);
                }
            }

            parameters.setStateChangeReminderInterval(getInteger(jparam, "stateChangeReminderInterval"));

            parameters.setRestrictToFirstOrder(getBoolean(jparam, "restrictToFirstOrder"));
            parameters.setOrderDetailsRequiresPin(getBoolean(jparam, "orderDetailsRequiresPin"));
            parameters.setAllowStatusTimestampEditing(getBoolean(jparam, "allowStatusTimestampEditing"));
            parameters.setOrderDetailsShowReportButton(getBoolean(jparam, "orderDetailsShowReportButton"));

            parameters.setFlushMinDelay(getInteger(jparam, "flushMinDelay"));
            parameters.setAndroidNoAnimations(getBoolean(jparam, "androidNoAnimations"));
            parameters.setHideTourFormularButton(getBoolean(jparam, "hideTourFormularButton"));
            parameters.setDisableQuestionOnClosingOrder(getBoolean(jparam, "disableQuestionOnClosingOrder"));

            // The server sends the negated flag, so "preventGpsTimeCorrection": true turns
            // correction off in the model.
            boolean prevTimeCorrection = getBoolean(jparam, "preventGpsTimeCorrection");
            parameters.setAllowGpsTimeCorrection(!prevTimeCorrection);

            parameters.setFirebaseLogAddtionalData(getBooleanOrDefault(jparam, "firebaseAdditionalData", true));
            parameters.setFirebaseLogOnDestroy(getBooleanOrDefault(jparam, "firebaseLogOnDestroy", true));

            parameters.setPinMaxRetries(getInteger(jparam, "pinMaxRetries"));
            parameters.setAutoLogoutAfter(getInteger(jparam, "autoLogoutAfter"));
            parameters.setAlarmMaxTime(getInteger(jparam, "alarmMaxTime"));

            parameters.setApkUrl(getString(jparam, "android_apk"));
            parameters.setAndroidVersion(getString(jparam, "android_version"));

            parameters.setOrderCanUndoTerminalState(getBoolean(jparam, "orderCanUndoTerminalState"));
            parameters.setOrderDeleteOnTerminalState(getBoolean(jparam, "orderDeleteOnTerminalState"));

            // Stores a cutoff date equal to the current time minus the configured age. Seconds are
            // truncated to whole days: 604800 gives 7 days, 100000 gives 1 day, and anything under
            // 86400 gives 0, which is the current moment. Without the key the cutoff is seven days
            // before now.
            if (jparam.has("orderDeleteMaxAge")) {
                Calendar cal = Calendar.getInstance();
                int delInt = (int) TimeUnit.SECONDS.toDays(getLong(jparam, "orderDeleteMaxAge"));
                cal.add(Calendar.DATE, -delInt);
                parameters.setOrderDeleteMaxAge(cal.getTime());
            } else {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -7);
                parameters.setOrderDeleteMaxAge(cal.getTime());
            }

            parameters.setOrderRestrictUndoSteps(getInteger(jparam, "orderRestrictUndoToSteps"));


            parameters.setShowGarageButton(getBoolean(jparam, "orderDetailsLocationPickerShowGarageButton"));
            parameters.setAutoShowGarageList(getBoolean(jparam, "orderDetailsLocationPickerAutoShowGarageList"));

            //orderRejectOptions
            if (jparam.has("orderRejectOptions")) {
                // General reject options each carry an id and a reason and are added in array
                // order.
                JSONArray rejectOptions = jparam.getJSONArray("orderRejectOptions");
                if (rejectOptions != null) {
                    for (int i = 0; i < rejectOptions.length(); i++) {
                        JSONObject o = rejectOptions.getJSONObject(i);
                        if (o != null) {
                            OrderRejectOptionModel orom = new OrderRejectOptionModel();
                            orom.setId(getInteger(o, "id"));
                            orom.setReason(getString(o, "reason"));
                            parameters.addOrderRejectOptionModel(orom);
                        }
                    }
                }
            }
            // Each key of this object is an order type, and the options in its array are added
            // under that type, separately from the general list above. A key whose value is not an
            // array throws JSONException.
            if (jparam.has("orderRejectOptionsByOrderType")) {
                JSONObject orderRejectOptionsByOrderType = jparam.getJSONObject("orderRejectOptionsByOrderType");
                Iterator<String> allKeys = orderRejectOptionsByOrderType.keys();
                while (allKeys.hasNext()) {
                    String types = allKeys.next();
                    JSONArray rejectOptions = orderRejectOptionsByOrderType.getJSONArray(types);
                    for (int i = 0; i < rejectOptions.length(); i++) {
                        JSONObject o = rejectOptions.getJSONObject(i);
                        if (o != null) {
                            OrderRejectOptionModel orom = new OrderRejectOptionModel();
                            orom.setId(getInteger(o, "id"));
                            orom.setReason(getString(o, "reason"));
                            parameters.addOrderRejectOptionModel(types, orom);
                        }
                    }

                }
            }
            // Empty-trip options are plain strings added in array order.
            if (jparam.has("orderEmptyTripOptions")) {
                JSONArray emptyTripOptions = jparam.getJSONArray("orderEmptyTripOptions");
                if (emptyTripOptions != null) {
                    for (int i = 0; i < emptyTripOptions.length(); i++) {
                        parameters.addOrderEmptyTripOption(emptyTripOptions.getString(i));
                    }
                }
            }

            //client / order types
            if (jparam.has("clients")) {
                // Client ids and names are trimmed before storage, so " A1 " and "A1" are stored
                // the same way.
                JSONArray clients = jparam.getJSONArray("clients");
                for (int i = 0; i < clients.length(); i++) {
                    JSONObject c = clients.getJSONObject(i);
                    String id = getString(c, "id").trim();
                    String name = getString(c, "name").trim();
                    parameters.addAuftraggeber(id, name);
                }
            }

            // Order type ids and names are trimmed the same way as clients.
            if (jparam.has("orderTypes")) {
                JSONArray orderTypes = jparam.getJSONArray("orderTypes");
                for (int i = 0; i < orderTypes.length(); i++) {
                    JSONObject ot = orderTypes.getJSONObject(i);
                    String id = getString(ot, "id").trim();
                    String name = getString(ot, "name").trim();
                    parameters.addOrderType(id, name);
                }
            }

            //get sdi array from params
            if (jparam.has("sdis")) {
                // The connected sdis are copied into a new list and set only when the key exists;
                // otherwise the model keeps what it already has.
                JSONArray connsdis = jparam.getJSONArray("sdis");
                ArrayList<String> connectedSDIS = new ArrayList<>();
                for (int i = 0; i < connsdis.length(); i++) {
                    connectedSDIS.add(connsdis.getString(i));
                }
                parameters.setConnectedSdis(connectedSDIS);
            }

        }
        return parameters;
    }
}
