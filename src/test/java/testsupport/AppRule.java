package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.daos.remote.gcm.GCMListener;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundLocationService;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;
import com.bosch.app.cosa.view.BarcodeRegistrationFragment;
import com.bosch.app.cosa.view.DriverListFragment;
import com.bosch.app.cosa.view.MainMenuFragment;
import com.bosch.app.cosa.view.PinFragment;
import com.bosch.app.cosa.view.RescueCodeLoginFragment;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import app.forms.FormController;
import app.forms.ParameterLoader;
import app.session.AppSession;
import app.stop.MainMenuButton;
import app.util.SecureStorage;
import de.adac.porta.II.R;
import stub.backend.StubBackend;

/**
 * The app started in Robolectric as on a device, for tests of the app's jobs. Use:
 *
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * public class SomeJobTest {
 *     &#64;Rule public final AppRule app = new AppRule();
 *
 *     &#64;Test public void job() {
 *         app.launch();                                  // MainActivity from the launcher intent
 *         View screen = app.waitForScreen(BarcodeRegistrationFragment.class).getView();
 *         screen.findViewById(R.id.loginCodeButton).performClick();
 *         app.waitForScreen(RescueCodeLoginFragment.class);
 *     }
 * }
 * </pre>
 *
 * loginToMainMenu() logs in through the app's own screens (truck lkw1 by rescue code, driver Max
 * Mustermann, PIN 1234); openTile(type) then opens a main menu tile. Without screens: bindService()
 * and login(user, password); deliverStartedServices() runs what the app started with startService;
 * push(data) delivers a push as Firebase does. Small helpers: views(root, type), dialog(), pull().
 *
 * Before each test: a new process (the app's statics cleared, Firebase initialised as its
 * FirebaseInitProvider does), the stand-in AndroidKeyStore, a fresh StubBackend on loopback (its
 * own state from the seed) with the setting CONFIG_URL pointing at it. At launch (or bindService,
 * service()): BackgroundService and BackgroundLocationService created by Robolectric and handed out
 * by bindService (Robolectric's own bindService gives a null binder). Preferences and files can be
 * set up before. After each test: activity and services destroyed, backend stopped.
 *
 * The app's threads (HTTP client, request queue, AsyncTasks) run for real; waitFor and idle run the
 * main looper meanwhile and move its clock along with real time. An exception that kills one of the
 * app's threads (it would crash the app on a device) fails the test at the next wait; Firebase's
 * own threads, which fail here for want of Google's services, are only logged.
 */
public class AppRule extends ExternalResource {

    /** Default for waitFor / waitForScreen. */
    public static final long TIMEOUT_MILLIS = 10_000;

    private StubBackend backend;
    private ActivityController<? extends Activity> activity;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<Fragment> shown = new ArrayList<>();
    private final List<Throwable> crashes = new ArrayList<>();
    /** Threads of an earlier test or process: a process that ends takes its threads with it. */
    private final Set<Thread> earlier = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private long lastStep;
    private int startId;

    @Override
    protected void before() throws Throwable {
        // A device posts a spinner's selection; Robolectric would call the listener at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Android's handler for uncaught exceptions; without one Crashlytics' handler exits the JVM.
        earlier.addAll(Thread.getAllStackTraces().keySet());
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (thread.getName().startsWith("Firebase")) {
                System.err.println("Firebase (no Google services here), thread " + thread.getName() + ": " + e);
            } else if (earlier.contains(thread)) {
                System.err.println("Thread " + thread.getName() + " of an earlier test's or process's app died: " + e);
            } else {
                System.err.println("FATAL EXCEPTION in " + thread.getName());
                e.printStackTrace();
                synchronized (crashes) {
                    crashes.add(e);
                }
            }
        });
        // A German device, as the app's default texts are: Robolectric's own default is en-US.
        RuntimeEnvironment.setQualifiers("+de");
        newProcess();
        StandInKeyStore.install();
        backend = StubBackend.start();
        prefs().edit().putString("CONFIG_URL", backend.configUrl()).commit();
    }

    @Override
    protected void after() {
        stopApp();
        if (backend != null) {
            backend.stop();
        }
        checkCrashes();
    }

    public StubBackend backend() {
        return backend;
    }

    public Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The default SharedPreferences (CONFIG_URL, LANGUAGE, DEBUGKEY, PORTA_CONFIG, ...). */
    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** The service MainActivity binds (created on first use, as BIND_AUTO_CREATE does). */
    public BackgroundService service() {
        startServices();
        return (BackgroundService) services.get(0).get();
    }

    /** Binds BackgroundService as MainActivity does (bindService, then AppSession), for tests without screens. */
    public BackgroundService bindService() {
        startServices();
        if (BackgroundServiceConnection.getInstance().getService() == null) {
            context().bindService(new Intent(context(), BackgroundService.class), BackgroundServiceConnection.getInstance(), Context.BIND_AUTO_CREATE);
            waitFor("BackgroundService bound", () -> BackgroundServiceConnection.getInstance().getService() != null);
        }
        AppSession.getInstance().setBackgroundService(service());
        return service();
    }

    /** Truck login without screens (tenant "demo" of the seed): ParameterLoader as LoginFragment runs it. */
    public BackgroundService login(String user, String password) {
        bindService();
        ParameterLoader loader = new ParameterLoader();
        loader.configure("demo", user, password, false);
        loader.setParameterUrl(backend.baseUrl() + "/api/parameters");
        loader.execute();
        waitFor("the truck session of " + user, () -> service().isReady());
        return service();
    }

    /**
     * Delivers the intents the app passed to startService / startForegroundService to the
     * service's onStartCommand, as Android does: BackgroundService is the bound one, another
     * service is created by Robolectric on its first start and then kept until the test ends.
     */
    public void deliverStartedServices() {
        startServices();
        Intent intent;
        while ((intent = shadowOf(context()).getNextStartedService()) != null) {
            ResolveInfo resolved = context().getPackageManager().resolveService(intent, 0);
            if (resolved == null) {
                throw new AssertionError("no service in the manifest for " + intent);
            }
            ServiceController<?> service = null;
            for (ServiceController<?> running : services) {
                if (running.get().getClass().getName().equals(resolved.serviceInfo.name)) {
                    service = running;
                }
            }
            if (service == null) {
                try {
                    service = create(Class.forName(resolved.serviceInfo.name).asSubclass(Service.class));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError("no class " + resolved.serviceInfo.name, e);
                }
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        idle(0);
    }

    /**
     * A push as Firebase delivers it: a RemoteMessage with this data handed to a new GCMListener's
     * onMessageReceived on a background thread; then the services it started get their intents.
     */
    public void push(Map<String, String> data) {
        GCMListener listener = Robolectric.setupService(GCMListener.class);
        Thread delivery = new Thread(() -> listener.onMessageReceived(new RemoteMessage.Builder("cosa@fcm").setData(data).build()), "push");
        delivery.start();
        try {
            delivery.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        deliverStartedServices();
    }

    /** Starts the activity of the manifest's launcher intent (MainActivity), as the launcher does. */
    public MainActivity launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        if (intent == null) {
            throw new AssertionError("the manifest names no launcher activity");
        }
        try {
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(launcher, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("launcher activity missing", e);
        }
        startServices();
        ((FragmentActivity) activity.get()).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
                        shown.add(fragment);
                    }
                }, false);
        activity.setup();
        return activity();
    }

    /**
     * The activity ends while the process lives on (after finish(), or when the system drops it):
     * services, session and statics stay; launch() then starts a new MainActivity.
     */
    public void closeActivity() {
        // What the test's last taps posted runs while the app is still there.
        shadowOf(Looper.getMainLooper()).idle();
        if (activity != null) {
            Lifecycle.State state = ((FragmentActivity) activity.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                activity.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                activity.stop();
            }
            if (state.isAtLeast(Lifecycle.State.CREATED)) {
                activity.destroy();
            }
            activity = null;
        }
    }

    /** The running activity (null before launch). */
    public MainActivity activity() {
        return activity == null ? null : (MainActivity) activity.get();
    }

    /**
     * The app ends and starts again as a new process: activity and services destroyed, statics
     * cleared; files, preferences, keys and the backend's state stay. Then launch() again.
     */
    public void restartProcess() {
        stopApp();
        earlier.addAll(Thread.getAllStackTraces().keySet());
        newProcess();
    }

    /** Every screen that came to the front since launch, in order (the same one again when it returns). */
    public List<Fragment> shown() {
        return shown;
    }

    /** The screen shown in MainActivity's fragment container, or null. */
    public Fragment screen() {
        FragmentActivity current = activity();
        return current == null ? null : current.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
    }

    /** Waits until a screen of this class is shown, resumed and has its view; returns it. */
    public <T extends Fragment> T waitForScreen(Class<T> type) {
        waitFor("screen " + type.getSimpleName(),
                () -> type.isInstance(screen()) && screen().isResumed() && screen().getView() != null);
        return type.cast(screen());
    }

    public void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, TIMEOUT_MILLIS, condition);
    }

    /**
     * Runs the main looper (and the app's own threads run meanwhile) until condition holds; fails
     * with "what" after timeoutMillis of real time.
     */
    public void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                Fragment screen = screen();
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what
                        + " (screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()) + ")");
            }
            pause(10);
        }
    }

    /** Lets the app run for millis of real time (0: only what is due now on the main looper). */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            pause(10);
        } while (System.currentTimeMillis() < end);
    }

    // ------------------------------------------------------------------ shared steps of the jobs

    /**
     * Logs in through the app's own screens on the seed: registration screen, rescue code RESCUE1
     * (truck lkw1; skipped when a kept login of an earlier start does it), driver list, Max
     * Mustermann, PIN 1234; returns the main menu once statuses, orders and form definitions are
     * loaded.
     */
    public MainMenuFragment loginToMainMenu() {
        String mandant = SecureStorage.readSecret(context(), "login_edittext_mandant", "");
        String user = SecureStorage.readSecret(context(), "login_edittext_user", "");
        launch();
        // MainActivity.showStartScreen's own test: a kept login goes on to the driver list by itself.
        if (mandant.isEmpty() || mandant.equals("-") || user.isEmpty() || user.equals("-")) {
            waitForScreen(BarcodeRegistrationFragment.class).getView().findViewById(R.id.loginCodeButton).performClick();
            View rescue = waitForScreen(RescueCodeLoginFragment.class).getView();
            ((EditText) rescue.findViewById(R.id.rescueEditText)).setText("RESCUE1");
            rescue.findViewById(R.id.loginRescueButton).performClick();
        }
        ListView drivers = waitForScreen(DriverListFragment.class).getView().findViewById(R.id.listView);
        waitFor("the driver list", () -> drivers.getCount() > 0);
        drivers.performItemClick(drivers.getAdapter().getView(0, null, drivers), 0, 0);
        ((EditText) waitForScreen(PinFragment.class).getView().findViewById(R.id.pinEditText2)).setText("1234");
        MainMenuFragment menu = waitForScreen(MainMenuFragment.class);
        waitFor("statuses, orders and forms", () -> AppSession.getInstance().getStatusChangeDialog() != null
                && AppSession.getInstance().getOrders() != null && AppSession.getInstance().getOrders().length > 0
                && FormController.getInstance().getForm() != null);
        return menu;
    }

    /** The main menu tile of the feature type ("orders", "messages", ...; the parameters' features in order). */
    public MainMenuButton tile(String type) {
        List<MainMenuButton> tiles = views(waitForScreen(MainMenuFragment.class).getView(), MainMenuButton.class);
        List<ParameterModel.Feature> features = AppSession.getInstance().getParameters().getFeatures();
        for (int i = 0; i < features.size() && i < tiles.size(); i++) {
            if (features.get(i).getType().equals(type)) {
                return tiles.get(i);
            }
        }
        throw new AssertionError("no main menu tile " + type);
    }

    /** Taps the tile and lets its turn end (the menu acts on the tile then). */
    public void openTile(String type) {
        MainMenuButton tile = tile(type);
        tile.findViewById(R.id.mainMenuButton).performClick();
        waitFor("the tile's turn", () -> tile.getAnimation() == null || tile.getAnimation().hasEnded());
        idle(0);
    }

    /** All views of the type under root, depth first (root included). */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The dialog shown last that is still showing, or null. */
    public static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** What a pull on the layout does: it shows the refresh sign and calls its OnRefreshListener. */
    public void pull(SwipeRefreshLayout layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle(0);
    }

    // ------------------------------------------------------------------ the device's part

    /** Runs what is due on the main looper, after moving its clock on by the real time passed. */
    private void step() {
        checkCrashes();
        long now = System.currentTimeMillis();
        long passed = lastStep == 0 ? 0 : Math.min(now - lastStep, 1000);
        lastStep = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
    }

    private void checkCrashes() {
        synchronized (crashes) {
            if (!crashes.isEmpty()) {
                Throwable first = crashes.get(0);
                crashes.clear();
                throw new AssertionError("a thread of the app died (the app would crash): " + first, first);
            }
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The app's two bound services, created before the app binds them (BackgroundService first). */
    private void startServices() {
        if (services.isEmpty()) {
            create(BackgroundService.class);
            create(BackgroundLocationService.class);
        }
    }

    /** The service is created once, and bindService(new Intent(context, type), ...) connects to it. */
    private ServiceController<?> create(Class<? extends Service> type) {
        Intent intent = new Intent(context(), type);
        ServiceController<?> controller = Robolectric.buildService(type, intent).create();
        services.add(controller);
        IBinder binder = controller.get().onBind(intent);
        if (binder != null) {
            shadowOf(context()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(context(), type), binder);
        }
        return controller;
    }

    private void stopApp() {
        // services first: what the app's threads posted meanwhile still finds its activity
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        services.clear();
        closeActivity();
    }

    /** Clears the app's statics, as a new process starts without them. */
    private void newProcess() {
        Object client = get(network.HttpClient.class, "instance");
        if (client != null) {
            ((network.HttpClient) client).quitSafely();
        }
        Class<?>[] singletons = {
                AppSession.class, app.push2.PushDatabase.class, app.login.ResourceStrings.class,
                app.login.LoadingIndicator.class, app.login.DeviceChecker.class, app.forms.FormChangeLogger.class,
                app.forms.ControlMessageQueue.class, app.forms.TruckCache.class, app.forms.StatusChangeDialog.class,
                app.forms.FormReferenceResolver.class, app.forms.GarageRepository.class, app.forms.MessageStore.class,
                app.forms.AttachmentCache.class, app.forms.TourEnvelopeBuilder.class, app.forms.OrderService.class,
                FormController.class, network.HttpClient.class, ptv.PtvDeviceIdManager.class,
                MainActivity.class, com.bosch.app.cosa.session.SessionManager.class, BackgroundServiceConnection.class};
        for (Class<?> type : singletons) {
            set(type, "instance", null);
        }
        set(MainActivity.class, "alarmCount", 0);
        set(MainActivity.class, "resumed", false);
        ((Collection<?>) get(MainActivity.class, "shownAlarms")).clear();
        set(BackgroundService.class, "running", false);
        set(BackgroundService.class, "logoutPending", false);
        set(com.bosch.app.cosa.view.ErrorDialogs.class, "current", null);
        set(app.forms.StatusChangeDialog.class, "timestampEdited", false);
        set(app.login.KeyboardUtils.class, "previousSoftInputMode", null);
        ((Map<?, ?>) get(FileProvider.class, "sCache")).clear();
        shown.clear();
        lastStep = 0;
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context());
    }

    private static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + "." + name, e);
        }
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + "." + name, e);
        }
    }
}
