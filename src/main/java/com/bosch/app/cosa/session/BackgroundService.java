/*
 * Keeps one driver session alive as a foreground Android service. It holds the session header and
 * parameters, the order list and selected order, reminders, persisted alarms, batched location
 * uploads and the auto-logout timers. onCreate starts the foreground notification, restores alarms
 * from preferences and registers a connectivity receiver. initialize then sets the session and
 * parameters, which binds the location service and starts periodic login retries. Each start
 * intent can acknowledge a push, patch an order, force a logout, reload data or record an alarm,
 * and it takes a fresh partial wake lock. isReady needs both session and parameters, and several
 * lazy getters and location recording depend on it.
 */
package com.bosch.app.cosa.session;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.controller.TourController;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.ConfigModel;
import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.ReminderInterface;
import com.bosch.app.cosa.model.ReminderModel;
import com.bosch.app.cosa.model.StatusModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.model.SecurityHeader;
import app.model.ResponseData;

import app.util.DateUtils;
import app.util.HashUtils;
import app.util.SecureStorage;

import app.push.ApiRequest;
import app.push.NetworkTask;

import network.HttpClient;

import app.login.Base64Options;
import app.login.NotificationHelper;

import app.forms.AttachmentManager;
import app.forms.FormChangeLogger;
import app.forms.FormController;
import app.forms.FormEventListener;
import app.forms.SentFileCache;
import app.forms.FormImageCache;
import app.forms.ImageDownloader;
import app.forms.ManualManager;
import app.forms.MessageStore;
import app.forms.OrderService;
import app.forms.ParameterLoader;
import app.forms.ConfigLoader;
import app.forms.DriverService;
import app.forms.ResourceDeleter;
import app.forms.ResultCallback;
import app.forms.StatusCallback;
import app.forms.StatusChangeDialog;

import app.config2.JsonMessages;
import app.config2.StatusParser;

import app.data.LoginListener;

import app.session.AppSession;

import ui.ServiceReadyListener;
import ui.SessionUiListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that keeps the session, orders, reminders and location tracking.
 */
public class BackgroundService extends Service implements ReminderInterface {

    /**
     * Process-wide flag; onDestroy sets it back to false.
     */
    public static boolean running = false;
    /**
     * Static, so it is shared beyond one instance. endSession sets it when a form controller
     * exists, and the next onDriverLogin clears it and reloads the forms from the server.
     */
    public static boolean logoutPending = false;
    /**
     * Returned by onBind so that bound clients can reach this instance through
     * ServiceBinder.getService.
     */
    private final IBinder binder = new ServiceBinder();
    private AttachmentManager attachmentManager;
    private ImageDownloader imageDownloader;
    /**
     * Parallel to locationQueue: recordLocation adds a (0.0, 0.0) pair for each queued location,
     * and both are cleared together after each upload.
     */
    private ArrayList locationPairs;
    private SessionUiListener uiListener;
    /**
     * Wall-clock milliseconds of the last location upload. Starting at 0 makes the first
     * qualifying location upload at once, because the elapsed time then exceeds any flush
     * interval.
     */
    private long lastFlushTime = 0;
    private String sessionToken;
    /**
     * Set to the current time when tracking is switched on and back to 0 when it is switched off;
     * getTrackingDuration subtracts it from now.
     */
    private long loginStart = 0;
    private DriverModel driver = null;
    /**
     * True after onDriverLogin receives a non-null driver, and false again after endSession.
     */
    private boolean loggedIn = false;
    /**
     * Raw list of ReminderModel entries. It is pruned by the cancel methods, by onRemind and by
     * removeStaleReminders, each of which collects entries first and removes them afterwards.
     */
    private ArrayList reminders;
    /**
     * Maps alarm id to deadline in milliseconds. Every change is written back to the
     * "pending_alarms" preference so that restorePendingAlarms can rebuild it after a restart.
     */
    private ConcurrentHashMap pendingAlarms;
    private ManualManager manualManager;
    private String language = null;
    /**
     * Stays null until scheduleRetry first runs; after that each retry tick moves it one interval
     * ahead.
     */
    private Calendar nextRetryTime = null;
    private FormController formController;
    private MessageStore messageStore;
    private DriverService driverProvider;
    private OrderService orderManager;
    /**
     * Created on the first sendRequest or enqueue call; getPendingRequestCount reports 0 until
     * then.
     */
    private HttpClient httpClient = null;
    /**
     * Cache used by getLastLocation; recordLocation also updates it when a location passes its
     * checks.
     */
    private Location lastLocation = null;
    /**
     * Auto-logout timer, rebuilt on each driver login when the parameters set an auto-logout
     * delay.
     */
    private CountDownTimer scheduledTimer;
    /**
     * recordLocation queues locations only while this is false.
     */
    private boolean tracking = false;
    /**
     * Non-null while loadConfigAsync's background load is running. loadConfig resets it before
     * delivering the result, so further loadConfigAsync calls are ignored only during the load.
     */
    private Thread loginThread = null;
    private LoginListener loginCallback = null;
    private FormEventListener orderCallback;
    private StatusCallback statusCallback;
    private ServiceReadyListener serviceCallback;
    private ParameterModel parameters;
    private ConfigModel config;

    private SecurityHeader session;
    private DriverModel[] drivers;
    private OrderModel[] orders;
    private StatusChangeDialog statusProvider;
    private AbstractOrderModel selectedOrder;
    private BackgroundLocationService locationService;
    /**
     * Written by setActive, which also migrates the push token.
     */
    private boolean active;
    private String gcmToken = null;
    /**
     * Locations waiting for the next upload batch, created on the first recordLocation call.
     */
    private ConcurrentLinkedQueue locationQueue;
    private ArrayList diagCodes;
    /**
     * Lets onDestroy unbind only after the location connection has actually connected.
     */
    private boolean serviceBound = false;
    /**
     * Replaced on every non-null start intent; the previous lock is released before a new one is
     * acquired.
     */
    private PowerManager.WakeLock wakeLock;
    private TourController tourController;
    private String currentPage;
    private List tariffPolygons;
    private MainActivity activity = null;
    /**
     * Single-thread executor that runs the retry ticks; scheduleRetry creates it at most once.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Registered in onCreate for connectivity broadcasts. Each broadcast refreshes the activity's
     * connection banner and, when a network is up, retries the login.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetwork(true);
        }

    };

    // Set data manager
    private void setFormController(FormController controller) {
        formController = controller;
    }

    // Set cache store
    private void setMessageStore(MessageStore messageStore) {
        // Only on a reset to null: the outgoing store's messages are cleared so nothing from the
        // ended session stays in it.
        if ((messageStore == null) && (this.messageStore != null)) {
            this.messageStore.clearMessages();
        }
        this.messageStore = messageStore;
    }

    // Set order manager
    private void setOrderManager(OrderService orderService) {
        // Only on a reset to null: the outgoing manager's selected order id is blanked.
        if ((orderService == null) && (orderManager != null)) {
            orderManager.setSelectedOrderId("");
        }
        orderManager = orderService;
    }

    // Schedule retry alarm
    private void scheduleRetry(int retryInterval) {
        // The retry schedule is set up only once per service and only for a positive interval.
        // Later parameter changes do not reschedule it. The first retry fires after one interval,
        // on the scheduler thread. With an interval of 30, nextRetryTime points 30 s ahead.
        if ((scheduler == null) && (retryInterval > 0)) {
            scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleAtFixedRate(() -> onRetryTick(retryInterval), retryInterval, retryInterval, TimeUnit.SECONDS);
            nextRetryTime = Calendar.getInstance();
            nextRetryTime.add(Calendar.SECOND, retryInterval);
        }
    }

    /**
     * Static accessors like this one let the anonymous timer and service-connection classes read
     * and write the service's private fields.
     */
    static BackgroundLocationService getLocationService(BackgroundService backgroundService) {
        return backgroundService.locationService;
    }

    // Migrate GCM token
    private void migrateGcmToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "DUMMY" is the sentinel for no stored token, both here and in the secure-storage read
        // below.
        String tokenFromPrefs = preferences.getString("gcm_token", "DUMMY");
        // A token found in plain preferences is copied into secure storage once and then removed
        // from preferences, so later calls read it only from secure storage.
        if (!tokenFromPrefs.equals("DUMMY")) {
            SecureStorage.writeSecret(this, "gcm_token", tokenFromPrefs);
            preferences.edit().remove("gcm_token").apply();
        }

        // The token is kept in secure storage; "DUMMY" when none is stored.
        String token = SecureStorage.readSecret(this, "gcm_token", "DUMMY");
        setGcmToken(token);
    }

    /**
     * Used by the auto-logout timers' onFinish to re-arm the three-minute idle timer.
     */
    static CountDownTimer getIdleTimer(BackgroundService backgroundService) {
        return backgroundService.idleTimer;
    }

    // Apply order update
    private void applyOrderUpdate(String json) {
        // Expects a JSON object with "ta_id" naming an order; every other key is written onto that
        // order through setAttribute. For example, {"ta_id":"A1","x":5} sets attribute x to 5 on
        // order A1. A missing ta_id or an unknown order changes nothing, and malformed JSON is
        // only logged.
        try {
            JSONObject orderObject = new JSONObject(json);
            if (orderObject.has("ta_id")) {
                AbstractOrderModel selectedOrder = findOrderById(orderObject.getString("ta_id"));
                if (selectedOrder != null) {
                    Iterator<String> keys = orderObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.equals("ta_id")) {
                            continue;
                        }
                        selectedOrder.setAttribute(key, orderObject.get(key));
                    }
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    static void setServiceBound(BackgroundService backgroundService, boolean bound) {
        backgroundService.serviceBound = bound;
    }

    static void setLocationService(BackgroundService backgroundService, BackgroundLocationService backgroundLocationService) {
        backgroundService.locationService = backgroundLocationService;
    }

    // Add pending alarm
    private void addPendingAlarm(int alarmId, long alarmTime) {
        // Deadlines that are already past are dropped, so the map and the preference hold only
        // future alarms.
        if (alarmTime > System.currentTimeMillis()) {
            pendingAlarms.put(alarmId, alarmTime);
            savePendingAlarms();
        }
    }

    private boolean isTracking() {
        return this.tracking;
    }

    // Load the configuration from the debug key or the stored config
    private void loadConfig(LoginListener listener) {
        // Runs on loginThread when started through loadConfigAsync.
        ConfigLoader configLoader = new ConfigLoader();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "-" marks that no key was ever stored. For the PORTA flavor an empty key is then
        // persisted, so later runs read "" instead of "-"; in both cases loading continues with an
        // empty key.
        String debugKey = preferences.getString("DEBUGKEY", "-");
        if (debugKey.equals("-")) {
            if ("PORTA".equals(AppSession.flavor)) {
                preferences.edit().putString("DEBUGKEY", "").apply();
            }
            debugKey = "";
        }
        ConfigModel configModel = configLoader.load(debugKey, preferences, this);
        // Falls back to the config JSON stored under "PORTA_CONFIG" when the loader returns null.
        if (configModel == null) {
            configModel = configLoader.parse(preferences.getString("PORTA_CONFIG", ""), null);
        }
        // Cleared before the callbacks run, so a listener may start another loadConfigAsync at
        // once.
        loginThread = null;
        // The listener hears only about a non-null config, but applyConfig runs even for null and
        // passes that null on to setConfig and loginCallback.
        if ((configModel != null) && (listener != null)) {
            listener.onConfigLoaded(configModel);
        }
        applyConfig(configModel);
    }

    /**
     * Runs on the scheduler thread, not the main thread.
     */
    private void onRetryTick(int retryInterval) {
        retryLogin();
        // nextRetryTime always holds the expected time of the next retry.
        nextRetryTime = Calendar.getInstance();
        nextRetryTime.add(Calendar.SECOND, retryInterval);
    }

    private void onLocationSent(ResponseData response, SecurityHeader serviceResult) {
        // An empty JSON array reply carries no instructions and is skipped.
        if ((response != null) && response.isSuccessful()
                && (response.getMessage() != null) && !response.getMessage().equals("[]")) {
            try {
                JSONObject json = new JSONObject(response.getMessage());

                // The server may ask to stop tracking
                if (json.has(StatusParser.STOP_TRACKING) && json.optBoolean(StatusParser.STOP_TRACKING, false)) {
                    ParameterModel params = AppSession.getInstance().getParameters();
                    if (params != null) {
                        params.setGeoLocatingFrequency(60);
                        params.setGeoLocationFlush(0);
                        bindLocationService();
                    }
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
    }

    private boolean containsOrder(OrderModel orderModel) {
        // Compares with equals, not identity, so an order rebuilt by a later setOrders still
        // counts as present.
        if ((orderModel != null) && (orders != null)) {
            for (OrderModel order : orders) {
                if (orderModel.equals(order)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Remove stale reminders
    private void removeStaleReminders(OrderModel[] orderModels) {
        // A reminder is kept when its id or its taId equals any order's ta_id. Unmatched reminders
        // are cancelled, and null entries also end up in the removal list. Entries are collected
        // first and removed at the end so the index loop sees a stable list.
        ArrayList<ReminderModel> staleReminders = new ArrayList<>();
        for (int i = 0; i < reminders.size(); i++) {
            ReminderModel reminder = (ReminderModel) reminders.get(i);
            boolean hasMatchingOrder = false;
            if (reminder != null) {
                for (AbstractOrderModel order : orderModels) {
                    if (reminder.getId().equals(order.getTa_id()) || reminder.getTaId().equals(order.getTa_id())) {
                        hasMatchingOrder = true;
                        break;
                    }
                }
            }
            if (!hasMatchingOrder) {
                if (reminder != null) {
                    reminder.cancelReminder();
                }
                staleReminders.add(reminder);
            }
        }
        reminders.removeAll(staleReminders);
    }

    /**
     * Funnel for a loaded config: setConfig stores it and pushes it to the activity, then
     * loginCallback is told.
     */
    private void applyConfig(ConfigModel configModel) {
        setConfig(configModel);
        if (loginCallback != null) {
            loginCallback.onConfigLoaded(configModel);
        }
    }

    // Restore pending alarms
    private void restorePendingAlarms() {
        // The stored format is "id,deadline;" repeated, for example "12,<ms>;". An empty string
        // splits into one empty entry that fails the two-part check. Entries with the wrong part
        // count, non-numeric parts, an id of 0 or less, or a past deadline are skipped.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String alarmsStr = preferences.getString("pending_alarms", "");
        String[] alarms = alarmsStr.split(";");
        for (String alarmStr : alarms) {
            String[] parts = alarmStr.split(",");
            if (parts.length == 2) {
                try {
                    int id = Integer.parseInt(parts[0]);
                    long deadline = Long.parseLong(parts[1]);
                    if ((id > 0) && (deadline > System.currentTimeMillis())) {
                        // Each valid entry goes through addPendingAlarm, which rewrites the whole
                        // preference, so expired entries drop out of storage.
                        addPendingAlarm(id, deadline);
                    }
                } catch (NumberFormatException exception) {
                    continue;
                }
            }
        }
    }

    /**
     * Called from onCreate. It builds a notification whose tap opens the content intent and
     * promotes the service to the foreground under notification id 1.
     */
    private void startForegroundNotification() {
        Intent resultIntent = NotificationHelper.createContentIntent(this.getContext(), getString(de.adac.porta.II.R.string.app_name), "Backgroundservice", "", "");
        Intent tappedIntent = resultIntent;
        // An explicit mutability flag is required for PendingIntents on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getContext(), 0, tappedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification;
        String notificationChannel = "lawa_fs";
        Notification.Builder builder = new Notification.Builder(this, notificationChannel)
                .setContentTitle(getString(de.adac.porta.II.R.string.app_name))
                .setContentText("Backgroundservice")
                .setContentIntent(pendingIntent)
                .setSmallIcon(de.adac.porta.II.R.drawable.statusbar_white_icon)
                .setTicker("Hintergrunddienst")
                .setAutoCancel(true);
        notification = builder.build();
        // Run as a foreground service so it is kept alive in the background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android Q and later require a foreground service type; data sync is declared here.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            this.startForeground(1, notification);
        }
    }

    // Save pending alarms
    private void savePendingAlarms() {
        // Serialises every map entry as "key,value;". An empty map stores an empty string, which
        // restorePendingAlarms reads back as no alarms.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        StringBuilder alarmsStr = new StringBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) pendingAlarms.entrySet()) {
            alarmsStr.append(entry.getKey()).append(",").append(entry.getValue()).append(";");
        }
        preferences.edit().putString("pending_alarms", alarmsStr.toString()).apply();
    }

    /**
     * Counter maintained by registerFailedLogin and reset by resetLoginLimits.
     */
    public long getFailedLoginCount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getLong("failed_login", 0L);
    }

    public void setSession(SecurityHeader securityHeader) {
        session = securityHeader;
    }

    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    public void setDriverProvider(DriverService driverService) {
        driverProvider = driverService;
    }

    public FormController getFormController() {
        return formController;
    }

    public void setDrivers(DriverModel[] driverModels) {
        drivers = driverModels;
    }

    /**
     * Counts down 180000 ms, which is three minutes, with the tick interval equal to the whole
     * duration. While MainActivity.alarmCount is positive, onFinish restarts the timer, so the
     * logout is pushed back in three-minute steps until no alarms remain.
     */
    private final CountDownTimer idleTimer = new CountDownTimer(180000L, 180000L) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (MainActivity.alarmCount > 0) {
                getIdleTimer(BackgroundService.this).start();
            } else {
                logoutDriver();
            }
        }
    };

    /**
     * Per-name cache, so every call with the same name returns the value built on the first call
     * while this instance lives.
     */
    private final Map frachtbriefnummerCache = new HashMap();

    /**
     * For a zugnummer of 12, a strict driver name of X and the name "doc", the result is
     * "12-X-doc-" followed by the current time as yyyy-MM-dd.HH:mm:ss. Without parameters or
     * driver the result is null, and that null is cached for the name as well.
     */
    public String buildFrachtbriefnummer(String name) {
        String keyVal = (String) frachtbriefnummerCache.get(name);
        if (keyVal == null) {
            ParameterModel params = AppSession.getInstance().getParameters();
            DriverModel dModel = AppSession.getInstance().getDriver();
            if ((params != null) && (dModel != null)) {
                keyVal = params.getZugnummer() + "-" + dModel.getStrictName()
                        + "-" + name + "-" + DateUtils.formatDateWith(new Date(), "yyyy-MM-dd.HH:mm:ss");
            }
            frachtbriefnummerCache.put(name, keyVal);
        }
        return keyVal;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public ImageDownloader getImageDownloader() {
        if (imageDownloader == null) {
            imageDownloader = new ImageDownloader();
        }
        return imageDownloader;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

    /**
     * Read from preferences once, defaulting to "de", then served from the field.
     */
    public String getLanguage() {
        if (language == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            language = preferences.getString("language", "de");
        }
        return language;
    }

    /**
     * Also stored in the preferences, where getLanguage reads it after a restart.
     */
    public void setLanguage(String language) {
        this.language = language;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("language", language).apply();
    }

    public void setLoginCallback(LoginListener loginListener) {
        loginCallback = loginListener;
    }

    public Location getLastLocation() {
        // 0 is PackageManager.PERMISSION_GRANTED; either fine or coarse permission is enough.
        if ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) ||
                (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0)) {
            ParameterModel params = this.getParameters();
            // Refreshes when nothing is cached or when the cached fix is older than
            // geoLocatingFrequency seconds. With a frequency of 60 a fix 90 s old is refreshed.
            // When parameters are null and a location is cached, no refresh happens.
            if ((lastLocation == null) || ((params != null)
                    && (System.currentTimeMillis() - lastLocation.getTime()) > params.getGeoLocatingFrequency() * 1000L)) {
                // The native provider answers synchronously and feeds the result through
                // recordLocation. The fused provider is asked asynchronously, so this call still
                // returns the previously cached value.
                if ((params != null) && params.isLocationProviderEnabled(ParameterModel.LOCATION_PROVIDER.ANDROID_NATIVE)) {
                    LocationManager locationManager = (LocationManager) this.getSystemService("location");
                    if (locationManager != null) {
                        // Native Android Location Library
                        lastLocation = locationManager.getLastKnownLocation("gps");
                        recordLocation(lastLocation);
                    }
                } else if ((locationService != null) && ((params == null) || params.isLocationProviderEnabled(ParameterModel.LOCATION_PROVIDER.FUSED_LOCATION_PROVIDER))) {
                    // Fused location provider
                    locationService.fetchLastLocation(this);
                }
            }
        }
        return lastLocation;
    }

    public void setServiceCallback(ServiceReadyListener controller) {
        serviceCallback = controller;
    }

    public MessageStore getMessageStore() {
        // The shared instance is attached only once isReady holds; before that, null is returned.
        if ((messageStore == null) && isReady()) {
            messageStore = MessageStore.getInstance();
        }
        return messageStore;
    }

    public void setUiListener(SessionUiListener listener) {
        this.uiListener = listener;
    }

    /**
     * Matches by object identity with the reminder's referenced order, not by equals.
     */
    public ReminderModel findReminder(AbstractOrderModel abstractOrderModel) {
        for (ReminderModel reminderModel : (ArrayList<ReminderModel>) reminders) {
            if (reminderModel.getReferObject() == abstractOrderModel) {
                return reminderModel;
            }
        }
        return null;
    }

    public void setActivity(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public Calendar getNextRetryTime() {
        return nextRetryTime;
    }

    public void setSessionToken(String token) {
        sessionToken = token;
    }

    public ArrayList getDiagCodes() {
        return diagCodes;
    }

    /**
     * Number of requests still queued in the HTTP client, or 0 if no request was ever sent.
     */
    public int getPendingRequestCount() {
        if (this.httpClient == null) {
            return 0;
        }
        return this.httpClient.getPendingCount();
    }

    public void setDiagCodes(ArrayList arrayList) {
        diagCodes = arrayList;
    }

    public OrderService getOrderManager() {
        if ((orderManager == null) && isReady()) {
            orderManager = OrderService.getInstance();
        }
        return orderManager;
    }

    public void setOrderCallback(FormEventListener eventListener) {
        orderCallback = eventListener;
    }

    /**
     * Linear search by ta_id that skips null orders and orders without an id; returns null when
     * nothing matches.
     */
    public AbstractOrderModel findOrderById(String taId) {
        OrderModel[] orders = getOrders();
        if (orders == null) {
            return null;
        }
        for (OrderModel orderModel : orders) {
            if ((orderModel != null) && (orderModel.getTa_id() != null) && orderModel.getTa_id().equals(taId)) {
                return orderModel;
            }
        }
        return null;
    }

    /**
     * Never returns null; callers get an empty array when no orders are set.
     */
    public OrderModel[] getOrders() {
        return orders == null ? new OrderModel[0] : orders;
    }

    /**
     * A non-null array replaces the orders and prunes reminders whose orders vanished. If an order
     * is selected, its equal in the new array is found, its data is copied into the existing
     * selected object, and that object is put into the array slot, so references already held keep
     * pointing at live data. If no equal exists, the selection is cleared. Null simply clears the
     * orders; the callback and send-time cleanup run in both cases.
     */
    public void setOrders(OrderModel[] orderModels) {
        if (orderModels != null) {
            orders = orderModels;
            removeStaleReminders(orderModels);
            if (selectedOrder != null) {
                int index = -1;
                int i = 0;
                OrderModel found = null;
                for (OrderModel order : orderModels) {
                    if (selectedOrder.equals(order)) {
                        found = order;
                        index = i;
                        break;
                    }
                    i++;
                }
                if (found != null) {
                    try {
                        selectedOrder.replaceAllDataFromOtherObject(found);
                        selectedOrder.setSelected(true);
                        // orders is the caller's array here, so the caller's slot is overwritten
                        // as well.
                        orders[index] = (OrderModel) selectedOrder;
                    } catch (IllegalAccessException exception) {
                        exception.printStackTrace();
                    }
                } else {
                    selectedOrder.setSelected(false);
                    setSelectedOrder(null);
                }
            }
        } else {
            orders = null;
        }
        if (orderCallback != null) {
            orderCallback.onDataChanged(this);
        }
        try {
            FormController controller = getFormController();
            if (controller != null) {
                controller.removeExpiredSendTimes(orderModels);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ParameterModel getParameters() {
        return parameters;
    }

    /**
     * The callback is accepted and discarded.
     */
    public void setExtraCallback(ResultCallback resultCallback) {
    }

    public long getLoginStart() {
        return loginStart;
    }

    /**
     * A null value only clears the field. A non-null value restarts location updates, schedules
     * retries if none are scheduled yet, and persists the sound-repeat count.
     */
    public void setParameters(ParameterModel params) {
        parameters = params;
        if (params != null) {
            bindLocationService();
            scheduleRetry(params.getRetryInterval());
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("sound_repeat", parameters.getSoundRepeat()).apply();
        }
    }

    /**
     * Milliseconds since tracking was switched on, or 0 while it is off.
     */
    public long getTrackingDuration() {
        return isTracking() ? (System.currentTimeMillis() - getLoginStart()) : 0L;
    }

    /**
     * Ignored unless the given driver is the current one, compared by identity, and is logged in.
     */
    public void setTracking(DriverModel model, boolean state) {
        if (isDriverActive(model)) {
            tracking = state;
            if (state) {
                loginStart = System.currentTimeMillis();
            } else {
                loginStart = 0;
            }
        }
    }

    /**
     * Live view of the alarm map, not a copy.
     */
    public Set getAlarmEntries() {
        return pendingAlarms.entrySet();
    }

    public void setActive(boolean active) {
        this.active = active;
        migrateGcmToken();
    }

    public int getSecondsUntilLogin() {
        // Seconds left before the PIN lock set by registerFailedLogin ends. With 30500 ms left the
        // result is 30, and a past or missing time gives 0.
        long secondsLeft = (PreferenceManager.getDefaultSharedPreferences(this).getLong("next_time_to_login", 0L) - System.currentTimeMillis()) / 1000L;
        return secondsLeft > 0 ? (int) secondsLeft : 0;
    }

    public void setDriver(DriverModel driverModel) {
        driver = driverModel;
    }

    public DriverModel getDriver() {
        return driver;
    }

    public void setSelectedOrder(AbstractOrderModel abstractOrderModel) {
        selectedOrder = abstractOrderModel;
    }

    public AbstractOrderModel getSelectedOrder() {
        return selectedOrder;
    }

    public void setStatusCallback(StatusCallback callback) {
        statusCallback = callback;
    }

    /**
     * First reminder for the order that is a state reminder, or null.
     */
    public ReminderModel findActiveReminder(String taId) {
        for (ReminderModel reminderModel : (ArrayList<ReminderModel>) reminders) {
            if (reminderModel.getTaId().equals(taId) && reminderModel.isStateReminder()) {
                return reminderModel;
            }
        }
        return null;
    }

    /**
     * Notifies statusCallback even when the new provider is null, as happens during resetSession.
     */
    public void setStatusProvider(StatusChangeDialog statusDialog) {
        statusProvider = statusDialog;
        if (statusCallback != null) {
            statusCallback.onDataChanged(this);
        }
    }

    public StatusChangeDialog getStatusProvider() {
        return statusProvider;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setTariffPolygons(List itemList) {
        tariffPolygons = itemList;
    }

    /**
     * Never null; an empty list is returned when none are set.
     */
    public List getTariffPolygons() {
        return this.tariffPolygons == null ? new ArrayList<>() : this.tariffPolygons;
    }

    public void setTourController(TourController tourController) {
        this.tourController = tourController;
    }

    public TourController getTourController() {
        if (tourController == null) {
            tourController = new TourController();
        }
        return tourController;
    }

    public void setCurrentPage(String page) {
        currentPage = page;
    }

    public boolean isNetworkAvailable() {
        return checkNetwork(false);
    }

    // Check network
    public boolean checkNetwork(boolean retry) {
        // Reports whether an active network is connected. When an activity is attached, it clears
        // or shows the no-connection banner to match.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        boolean isConnected = false;
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if ((networkInfo != null) && networkInfo.isConnected()) {
                isConnected = true;
            }
        }
        if (activity != null) {
            if (isConnected) {
                activity.showStatus(null, null);
            } else {
                activity.showStatus(getString(de.adac.porta.II.R.string.no_internet_conn), "");
            }
        }
        // A login retry is sent only when connected and the caller asked for it, as the
        // connectivity receiver does.
        if (isConnected && retry) {
            retryLogin();
        }
        return isConnected;
    }

    // Update order state
    public void updateOrderState(AbstractOrderModel orderModel, int state) {
        StatusChangeDialog statusDialog = getStatusProvider();
        if ((statusDialog != null) && (orderModel != null)) {
            StatusModel statusModel = statusDialog.getStatusById(state);
            if (statusModel != null && (statusModel.getNachfolger() == null || statusModel.getNachfolger().isEmpty())) {
                orderModel.setReadOnly(true);
                if (AppSession.getInstance().getParameters().isOrderDeleteOnTerminalState()) {
                    removeOrder(orderModel.getTa_id());
                }
            }
        }
    }

    /**
     * The queue and the pair list are created on first use, so later calls can add to them without
     * checks.
     */
    public void recordLocation(Location location) {
        if (locationQueue == null) {
            locationQueue = new ConcurrentLinkedQueue();
        }
        if (locationPairs == null) {
            locationPairs = new ArrayList();
        }
        ParameterModel parameterModel = getParameters();
        // Nothing is recorded without parameters, before the service is ready, while tracking is
        // on, or for a null location.
        if ((parameterModel != null) && isReady() && !isTracking() && (location != null)) {
            // A zero frequency or zero flush interval turns queueing off; lastLocation is still
            // updated below.
            if ((parameterModel.getGeoLocatingFrequency() > 0) && (parameterModel.getGeoLocationFlush() > 0)) {
                locationQueue.add(location);
                locationPairs.add(new Pair(0.0, 0.0));
                long currentTime = System.currentTimeMillis();
                // Uploads when more than the flush interval has passed since the last upload. With
                // a flush of 120 seconds, a fix arriving 130 s after the previous upload sends the
                // whole queue, while one arriving after 100 s is only queued.
                if ((currentTime - lastFlushTime) > (getParameters().getGeoLocationFlush() * 1000L)) {
                    String json = JsonMessages.gpsTrackToJson(locationQueue, locationPairs);
                    ApiRequest apiRequest = new ApiRequest();
                    apiRequest.setUrl(getParameters().getUrl(ParameterModel.URL_TYPE.LOCATIONS));
                    apiRequest.setMethod(NetworkTask.HttpMethod.POST);
                    apiRequest.setTag(json);
                    apiRequest.setListener((response, serviceResult) -> onLocationSent(response, serviceResult));
                    sendRequest(apiRequest);
                    // Cleared right after the request is queued, so each location is sent in at
                    // most one batch.
                    locationQueue.clear();
                    locationPairs.clear();
                    lastFlushTime = currentTime;
                }
            }
            lastLocation = location;
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isDriverActive(DriverModel driverModel) {
        return (driverModel == driver) && loggedIn;
    }

    public boolean isReady() {
        return (session != null) && (parameters != null);
    }

    // Send request
    public void sendRequest(ApiRequest request) {
        // The client is created lazily. After each queued request the form change log is flushed
        // as well.
        if (httpClient == null) {
            httpClient = HttpClient.create(this, new Base64Options());
        }
        httpClient.enqueue(request, true);
        FormChangeLogger.getInstance().sendLog();
    }

    /**
     * Like sendRequest, but without flushing the change log: used to send the change log itself.
     */
    public void enqueue(ApiRequest request) {
        if (httpClient == null) {
            httpClient = HttpClient.create(this, new Base64Options());
        }
        httpClient.enqueue(request, true);
    }

    public boolean checkAccess(String tenant, String user, String password) {
        // Compares the MD5 hash of the password with the one held in the session header, and only
        // once the service is ready.
        return isReady() && session.matches(tenant, user, HashUtils.md5(password));
    }

    public void addReminder(ReminderModel reminder) {
        if (reminder != null) {
            // The reminder is bound to this service, which receives its onRemind callbacks, before
            // it is tracked.
            reminder.configureReminder(this);
            reminders.add(reminder);
        }
    }

    public void retryLogin() {
        // Does nothing before the service is ready; otherwise queues a POST tagged with the
        // request id "retry".
        if (isReady()) {
            ApiRequest apiRequest = new ApiRequest();
            apiRequest.setRequestId("retry");
            apiRequest.setUrl("https://login.backend.example");
            apiRequest.setMethod(NetworkTask.HttpMethod.POST);
            sendRequest(apiRequest);
        }
    }

    /**
     * Cancels only non-state reminders whose status id and order id both match, then removes them
     * after the loop.
     */
    public void cancelRemindersFor(int statusId, String orderId) {
        ArrayList<ReminderModel> toRemove = new ArrayList<>();
        for (int index = 0; index < reminders.size(); index++) {
            ReminderModel reminder = (ReminderModel) reminders.get(index);
            if ((reminder != null) && !reminder.isStateReminder()
                    && (reminder.getStatus_id() == statusId) && reminder.getTaId().equals(orderId)) {
                toRemove.add(reminder);
                reminder.cancelReminder();
            }
        }
        reminders.removeAll(toRemove);
    }

    // Initialize service
    public void initialize(SecurityHeader securityHeader, ParameterModel parameters) {
        // The order matters: the session must be set before the parameters so that isReady is true
        // when setParameters binds location and schedules retries, and when readiness is reported.
        setSession(securityHeader);
        setParameters(parameters);
        if (isReady() && (serviceCallback != null)) {
            serviceCallback.onServiceReady();
        }
    }

    /**
     * State reminders are kept; every other non-null reminder is cancelled and removed.
     */
    public void cancelActiveReminders() {
        ArrayList<ReminderModel> toRemove = new ArrayList<>();
        for (int index = 0; index < reminders.size(); index++) {
            ReminderModel reminder = (ReminderModel) reminders.get(index);
            if ((reminder != null) && !reminder.isStateReminder()) {
                reminder.cancelReminder();
                toRemove.add(reminder);
            }
        }
        reminders.removeAll(toRemove);
    }

    public void resetSession() {
        // Ends the driver session without notifying the UI, then deletes the session's remote
        // resource when both a config and a session exist.
        endSession(false, false);
        if (this.config != null) {
            ResourceDeleter resourceDeleter = new ResourceDeleter(this.config.getParmeterUrl());
            if (session != null) {
                resourceDeleter.deleteResource(session);
            }
        }
        setSession(null);
        setParameters(null);
        setDriver(null);
        setSelectedOrder(null);
        setSessionToken(null);
        setDrivers(null);
        // Even a null order list still fires orderCallback, so listeners see the cleared state.
        setOrders(null);
        setStatusProvider(null);
        // Passing null here and to setOrderManager also clears the outgoing instances' messages
        // and selection.
        setMessageStore(null);
        setExtraCallback(null);
        setDriverProvider(null);
        setOrderManager(null);

        // The UI is told about the reset when a listener is attached; otherwise the stored
        // credentials are overwritten with "-".
        if (uiListener != null) {
            uiListener.onSessionReset();
        } else {
            MainActivity.saveCredentials(this, "-", "-", "-");
        }
    }

    // Service lifecycle methods
    @Override
    public void onCreate() {
        // The foreground notification comes first. The collections are created before
        // restorePendingAlarms because addPendingAlarm writes into pendingAlarms and would
        // otherwise fail.
        super.onCreate();
        startForegroundNotification();
        pendingAlarms = new ConcurrentHashMap<>();
        reminders = new ArrayList();
        restorePendingAlarms();
        setFormController(FormController.getInstance());
        if (!"PORTA".equals(AppSession.variant)) {
            setAttachmentManager(new AttachmentManager(this));
        }
        IntentFilter networkFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, networkFilter);
    }

    @Override
    public void onDestroy() {
        // Saves alarms before teardown so the next start can restore them. It then unbinds, stops
        // the receiver, scheduler and timers, resets the shared singletons and releases the wake
        // lock.
        savePendingAlarms();
        if (serviceBound) {
            unbindService(locationConnection);
        }
        unregisterReceiver(connectivityReceiver);
        if (scheduler != null) {
            scheduler.shutdown();
        }
        if (scheduledTimer != null) {
            scheduledTimer.cancel();
        }
        idleTimer.cancel();
        OrderService.clearInstance();
        StatusChangeDialog.resetInstance();
        FormController.resetInstance();
        orders = new OrderModel[0];
        if (wakeLock != null) {
            wakeLock.release();
        }

        // A non-fatal report is recorded only when buildType is empty and the parameters enable
        // it.
        if ("".equals(AppSession.buildType) && (parameters != null) && parameters.isFirebaseLogOnDestroy()) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Background service onDestroy"));
        }

        running = false;
        super.onDestroy();
    }

    @Override
    public void onRemind(ReminderModel reminder, boolean repeating) {
        String alertMessage;
        // Only reminders whose order is still in the current list, compared by equals, raise an
        // alert. All others are cancelled and dropped.
        AbstractOrderModel order = reminder.getReferObject();
        if (order instanceof OrderModel) {
            if (containsOrder((OrderModel) reminder.getReferObject())) {
                alertMessage = getString(de.adac.porta.II.R.string.status_change);
                if (order.getAuftragsnummer() != null && !order.getAuftragsnummer().trim().isEmpty()) {
                    // The order number is appended only when it is not blank, for example "(<order
                    // label> 4711)".
                    alertMessage += " (" + getString(de.adac.porta.II.R.string.order) + " " + order.getAuftragsnummer() + ")";
                }
                MainActivity.showAlert(alertMessage, reminder.getMessage());
                // A repeating reminder stays in the list to fire again; a one-shot reminder is
                // removed once shown.
                if (!repeating) {
                    reminders.remove(reminder);
                }
                return;
            }
        }
        reminder.cancelReminder();
        reminders.remove(reminder);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, skips all handling and does not renew the wake
        // lock.
        if (intent != null) {
            String alarmType = intent.getStringExtra("type");
            String reloadData = intent.getStringExtra("reload");
            String action = intent.getStringExtra("action");
            String orderUpdateJson = intent.getStringExtra("orderUpdateData");
            String pushId = intent.getStringExtra("pushId");
            boolean forceUserLogout = intent.getBooleanExtra("forceUserLogout", false);
            boolean forceLkwLogout = intent.getBooleanExtra("forceLkwLogout", false);
            // When the start intent carries a pushId and a PUSH_RECEIVED URL is configured,
            // receipt is acknowledged with the current ISO timestamp and the id.
            if ((pushId != null) && !pushId.equalsIgnoreCase("")) {
                ParameterModel params = getParameters();
                if ((params != null) && (params.getUrl(ParameterModel.URL_TYPE.PUSH_RECEIVED) != null)
                        && !params.getUrl(ParameterModel.URL_TYPE.PUSH_RECEIVED).equalsIgnoreCase("")) {
                    ApiRequest receivedRequest = new ApiRequest();
                    JSONObject tagJson = new JSONObject();
                    try {
                        tagJson.put("timestamp", DateUtils.formatIsoDateTime(new Date()));
                        tagJson.put("pushId", pushId);
                        receivedRequest.setTag(tagJson.toString());
                        receivedRequest.setUrl(params.getUrl(ParameterModel.URL_TYPE.PUSH_RECEIVED));
                        receivedRequest.setMethod(NetworkTask.HttpMethod.POST);
                        sendRequest(receivedRequest);
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            }
            if ((action != null) && (action.equals("orderUpdate") || action.equals("orderPartialUpdate")) && (orderUpdateJson != null)) {
                applyOrderUpdate(orderUpdateJson);
            }
            // The vehicle logout ends the session at once and runs the full resetSession 250 ms
            // later on the main thread. A user logout clears the driver list and ends the session
            // with a forced UI notification.
            if (forceLkwLogout) {
                endSession(false, false);
                new Handler(Looper.getMainLooper()).postDelayed(this::resetSession, 250L);
            } else if (forceUserLogout) {
                setDrivers(new DriverModel[0]);
                endSession(true, true);
            }
            // An intent without a type only starts or refreshes location updates.
            if (alarmType == null) {
                bindLocationService();
            } else {
                if (reloadData != null) {
                    try {
                        JSONArray reloadArray = new JSONArray(reloadData);
                        int dataType = 0;
                        while (dataType < reloadArray.length()) {
                            // Each reload entry is trimmed and stripped of quotes, and unknown
                            // names are ignored. For example ["orders","tours"] first refreshes
                            // the order session, then loads today's tour and reloads the tour
                            // dates.
                            String dataTypeStr = reloadArray.optString(dataType, "").trim().replace("\"", "");
                            int type = -1;
                            switch (dataTypeStr) {
                                case "messages":
                                    type = 0;
                                    break;
                                case "orders":
                                    type = 1;
                                    break;
                                case "tours":
                                    type = 2;
                                    break;
                                case "parameters":
                                    type = 3;
                                    break;
                            }
                            switch (type) {
                                case 0:
                                    MessageStore messageStore = getMessageStore();
                                    if (messageStore != null) {
                                        messageStore.fetchMessages();
                                    }
                                    break;
                                case 1:
                                    OrderService orderService = getOrderManager();
                                    if (orderService != null) {
                                        orderService.refreshSession();
                                    }
                                    break;
                                case 2:
                                    TourController tourController = getTourController();
                                    if (tourController != null) {
                                        tourController.loadToday();
                                    }
                                    ParameterModel tourParams = getParameters();
                                    if (tourParams != null) {
                                        tourParams.reloadTourDates();
                                    }
                                    break;
                                case 3:
                                    ParameterLoader loader = new ParameterLoader();
                                    SecurityHeader sessionHeader = getSession();
                                    if ((sessionHeader != null) && (getConfig() != null)) {
                                        loader.setApplyParameters(true);
                                        loader.setParameterUrl(getConfig().getParmeterUrl());
                                        // Parameters are reloaded with the current session's
                                        // tenant, user and hashed password and applied when they
                                        // arrive; this is skipped without a session or config.
                                        loader.configure(sessionHeader.getTenant(), sessionHeader.getUser(), sessionHeader.getHashedPassword(), true);
                                        loader.refresh();
                                    }
                                    break;
                            }
                            dataType++;
                        }
                    } catch (JSONException exception) {
                        // A malformed reload list stops reload handling, but the alarm and
                        // tracking handling below still run.
                        Log.e("cosa", exception.toString());
                    }
                }
                if (alarmType.equals("alarm")) {
                    // A missing deadline extra defaults to 0, which addPendingAlarm drops as
                    // already past.
                    addPendingAlarm(intent.getIntExtra("ta_id", 0), intent.getLongExtra("deadline", 0L));
                } else if (alarmType.equals("tracking")) {
                    bindLocationService();
                }
            }
            PowerManager powerManager = (PowerManager) getSystemService("power");
            if (wakeLock != null) {
                wakeLock.release();
            }
            // Acquired without a timeout, so the lock is held until the next start intent or
            // onDestroy releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Cockpit:wakelock");
            wakeLock.acquire();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Records the driver and sets loggedIn for a non-null one. If a logout happened before, the
     * forms are reloaded from the server.
     */
    public void onDriverLogin(DriverModel driverModel) {
        driver = driverModel;
        loggedIn = (driverModel != null);
        if ((formController != null) && logoutPending) {
            logoutPending = false;
            formController.loadFormsFromServer("PORTA".equals(AppSession.productLine));
        }

        ParameterModel configModel = getParameters();
        // autoLogoutAfter is in seconds; 600 gives a 600000 ms timer. The idle timer and any
        // earlier auto-logout timer are cancelled first so only one countdown runs.
        if ((configModel != null) && (configModel.getAutoLogoutAfter() > 0)) {
            if (idleTimer != null) {
                idleTimer.cancel();
            }
            if (scheduledTimer != null) {
                scheduledTimer.cancel();
            }
            scheduledTimer = new CountDownTimer(configModel.getAutoLogoutAfter() * 1000L, configModel.getAutoLogoutAfter() * 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    // At expiry, pending alarms hand over to the three-minute idle timer instead
                    // of logging out straight away.
                    if (MainActivity.alarmCount > 0) {
                        getIdleTimer(BackgroundService.this).start();
                    } else {
                        logoutDriver();
                    }
                }
            };
            scheduledTimer.start();
        } else if (scheduledTimer != null) {
            scheduledTimer.cancel();
            scheduledTimer = null;
        }
    }

    public long registerFailedLogin() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Doubling backoff. The stored wait defaults to the PIN timeout, the lock lasts twice that
        // wait, and the doubled value is stored. With a PIN timeout of 30, the first failure locks
        // 60 s and stores 60, and the second locks 120 s and stores 120.
        long waitTime = preferences.getInt("pin_login_sec_to_wait", getParameters().getPinTimeout());
        long failedLogins = preferences.getLong("failed_login", 0L) + 1L;
        preferences.edit().putInt("pin_login_sec_to_wait", (int) (waitTime * 2L)).apply();
        preferences.edit().putLong("next_time_to_login", System.currentTimeMillis() + (waitTime * 2000L)).apply();
        preferences.edit().putLong("failed_login", failedLogins).apply();
        return failedLogins;
    }

    /**
     * Logs the driver out with a UI notification that is not marked as forced.
     */
    public void logoutDriver() {
        endSession(true, false);
    }

    public void loadConfigAsync(LoginListener loginListener) {
        // Starts a load only when none is running and no session exists yet.
        if ((loginThread == null) && (session == null)) {
            loginThread = new Thread(() -> loadConfig(loginListener));
            loginThread.start();
        }
    }

    /**
     * Clears form documents and marks the logout so the next login reloads forms. It checks the
     * current driver back in, then clears driver, selection and login state. The UI is notified
     * only when notifyUi is set.
     */
    public void endSession(boolean notifyUi, boolean forced) {
        DriverService driverService = getDriverProvider();
        if (formController != null) {
            logoutPending = true;
            formController.clearDocuments();
        }
        if ((driverService != null) && (getDriver() != null)) {
            driverService.checkInDriver(getDriver());
        }
        setDriver(null);
        setSelectedOrder(null);
        loggedIn = false;
        if (notifyUi && uiListener != null) {
            uiListener.onLogout(forced);
        }
    }

    /**
     * Deadline in milliseconds for the alarm id, or 0 when none is pending.
     */
    public long getPendingAlarmTime(int alarmId) {
        Long alarmTime = (Long) pendingAlarms.get(alarmId);
        return alarmTime == null ? 0L : alarmTime;
    }

    // Remove alarm
    public void removeAlarm(int alarmId) {
        // The removal is persisted right away so a restart does not restore the alarm.
        pendingAlarms.remove(alarmId);
        savePendingAlarms();
    }

    /**
     * Shallow copy; callers may iterate it while the service changes the list.
     */
    public List getReminderCopies() {
        return new ArrayList(reminders);
    }

    /**
     * The first call binds with auto-create, and the connection callback then starts updates.
     * Later calls restart updates with the current parameters directly.
     */
    public void bindLocationService() {
        if (locationService == null) {
            Intent intent = new Intent(this, BackgroundLocationService.class);
            bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);
        } else {
            locationService.startLocationUpdates(getParameters());
        }
    }

    public ConfigModel getConfig() {
        return config;
    }

    public void removeOrder(String orderId) {
        if (orders != null && orderId != null) {
            // The order's cached form images and sent-file records are deleted before the order
            // leaves the list.
            new FormImageCache(this).deleteFormFiles(orderId);
            new SentFileCache(this, orderId).clearAll();
            // Two passes: the first counts survivors, the second copies them. Removing A from [A,
            // B, A] gives [B]; null orders and orders without an id always survive. setOrders then
            // reconciles selection and reminders.
            int count = 0;
            OrderModel[] localOrders = orders;
            for (OrderModel order : localOrders) {
                if ((order == null) || (order.getTa_id() == null) || !orderId.equals(order.getTa_id())) {
                    count++;
                }
            }
            OrderModel[] cleanedOrders = new OrderModel[count];
            int index = 0;
            for (OrderModel order : orders) {
                if ((order == null) || (order.getTa_id() == null) || !orderId.equals(order.getTa_id())) {
                    cleanedOrders[index++] = order;
                }
            }
            setOrders(cleanedOrders);
        }
    }

    public Context getContext() {
        return this;
    }

    public SecurityHeader getSession() {
        return session;
    }

    public void cancelReminder(ReminderModel reminderModel) {
        if (reminderModel != null) {
            reminderModel.cancelReminder();
            reminders.remove(reminderModel);
        }
    }

    public DriverService getDriverProvider() {
        return driverProvider;
    }

    // Reset login limits
    public void resetLoginLimits() {
        // Clears the PIN lock, resets the wait to the configured PIN timeout and zeroes the
        // failure count; nothing happens without parameters.
        ParameterModel parameters = getParameters();
        if (parameters != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putLong("next_time_to_login", 0L).apply();
            preferences.edit().putInt("pin_login_sec_to_wait", parameters.getPinTimeout()).apply();
            preferences.edit().putLong("failed_login", 0L).apply();
        }
    }

    public ManualManager getManualManager() {
        if (manualManager == null) {
            manualManager = new ManualManager();
        }
        return manualManager;
    }

    public DriverModel[] getDrivers() {
        return drivers;
    }

    public void setConfig(ConfigModel configInstance) {
        // The config is also pushed to the attached activity, if any.
        config = configInstance;
        if (activity != null) {
            activity.applyConfig(configInstance);
        }
    }

    // Service connection for location service
    private final ServiceConnection locationConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BackgroundLocationService.LocalBinder binder = (BackgroundLocationService.LocalBinder) iBinder;
            BackgroundService.setLocationService(BackgroundService.this, binder.getService());
            BackgroundService.setServiceBound(BackgroundService.this, true);
            getLocationService(BackgroundService.this).startLocationUpdates(getParameters());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BackgroundService.setLocationService(BackgroundService.this, null);
            BackgroundService.setServiceBound(BackgroundService.this, false);
        }
    };

    /**
     * Local binder handed out by onBind; it gives same-process clients direct access to this
     * service.
     */
    class ServiceBinder extends Binder {

        BackgroundService getService() {
            return BackgroundService.this;
        }
    }
}
