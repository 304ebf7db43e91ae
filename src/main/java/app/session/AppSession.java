/*
 * Process-wide session holder that app code calls for state and services. Most accessors first run
 * ensureBackgroundService, which fetches the BackgroundService from BackgroundServiceConnection on
 * demand and caches it. When no service is available, it posts a dialog to MainActivity on the UI
 * thread, and the accessor returns a fallback such as null, false, zero or an empty array instead
 * of calling through. Image format and quality, the pictogram and signature elements, and the
 * active, ready and logging flags live only in this object.
 */
package app.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.webkit.WebSettings;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.controller.TourController;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.ConfigModel;
import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;
import com.bosch.app.cosa.model.forms.elements.SignatureElementModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import app.model.SecurityHeader;

import app.util.ViewUtils;

import app.forms.AttachmentManager;
import app.forms.DriverListListener;
import app.forms.DriverService;
import app.forms.FormEventListener;
import app.forms.FormController;
import app.forms.ImageDownloader;
import app.forms.ManualManager;
import app.forms.MessageStore;
import app.forms.OrderService;
import app.forms.ScannerLauncher;
import app.forms.StatusCallback;
import app.forms.StatusChangeDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppSession {
	/**
	 * Static identity strings shared by the app; isOrganizationEmpty compares organization with
	 * the empty string.
	 */
	public static String organization = "NORTHWIND";
	public static String productName = "PORTA";
	public static String productLine = "COSA";
	public static String appName = "CARGO";
	// The build variant: product flavor, variant (product line) and build type ("" for release).
	public static String flavor = productName;
	public static String variant = productLine;
	public static String buildType = "";
	/**
	 * Cached service reference, filled lazily by ensureBackgroundService or replaced through
	 * setBackgroundService.
	 */
	private BackgroundService backgroundService;
	private boolean active;
	private boolean ready;
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static AppSession instance;
	/**
	 * Receives driver arrays pushed through updateDrivers; while it is null, no notification is
	 * sent.
	 */
	private DriverListListener listener;
	/**
	 * Image settings are held here rather than in the service, so they can be read and set with no
	 * service bound.
	 */
	private Bitmap.CompressFormat imageFormat;
	private Integer imageQuality;
	private boolean loggingEnabled;
	private SignatureElementModel signatureElement;
	private PictogramElementModel pictogramElement;

	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static AppSession getInstance() {
		if (instance == null) {
			instance = new AppSession();
		}
		return instance;
	}
	
	/**
	 * Defaults: no service yet, inactive, not ready, JPEG at quality 80, logging off.
	 */
	private AppSession() {
		backgroundService = null;
		active = false;
		ready = false;
		imageFormat = Bitmap.CompressFormat.JPEG;
		imageQuality = 80;
		loggingEnabled = false;
	}

	/**
	 * Returns true only when a service is available. A cached service is reused; otherwise the
	 * connection is asked again on every call, so a service that binds later is picked up. On
	 * failure, the restricted-background dialog is posted to the UI thread, but only if a
	 * MainActivity instance exists; without one, the caller just gets false.
	 */
	private boolean ensureBackgroundService() {
		if (backgroundService == null) {
			backgroundService = BackgroundServiceConnection.getInstance().getService();
		}
		if (backgroundService == null) {
			final MainActivity activity = MainActivity.getInstance();
			if (activity != null) {
				ViewUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.showBackgroundRestrictedDialog();
					}
				});
			}
			return false;
		}
		return true;
	}

	public ParameterModel getParameters() {
		if (ensureBackgroundService()) {
			return backgroundService.getParameters();
		}
		return null;
	}

	/**
	 * Only this object's flag changes; setTrackingEnabled is what reaches the service's own
	 * setActive.
	 */
	public void setActive(boolean isActive) {
		this.active = isActive;
	}

	public void setImageFormat(Bitmap.CompressFormat format) {
		this.imageFormat = format;
	}

	public Bitmap.CompressFormat getImageFormat() {
		return imageFormat;
	}

	/**
	 * Only values from 1 to 100 are kept; for example, 0 or 101 leave the current quality, 80 by
	 * default, unchanged.
	 */
	public void setImageQuality(Integer quality) {
		if (quality > 0 && quality <= 100) {
			this.imageQuality = quality;
		}
	}

	public Integer getImageQuality() {
		return imageQuality;
	}

	/**
	 * A local flag only; isServiceReady asks the service instead.
	 */
	public void setReady(boolean isReady) {
		this.ready = isReady;
	}

	public ConfigModel getConfig() {
		if (ensureBackgroundService()) {
			if (backgroundService != null) {
				return backgroundService.getConfig();
			}
		}
		return null;
	}

	/**
	 * Starts from a fixed product prefix. When the service is available, the system default
	 * WebView user agent for the service's context is appended after a space; otherwise only the
	 * prefix is returned.
	 */
	public String getUserAgent() {
		String userAgent = "PORTA/1.13.0";
		if (ensureBackgroundService()) {
			userAgent += ' ' + WebSettings.getDefaultUserAgent(backgroundService);
		}
		return userAgent;
	}

	public DriverModel getDriver() {
		if (ensureBackgroundService()) {
			return backgroundService.getDriver();
		}
		return null;
	}

	public void setDriverPaused(DriverModel driver, boolean paused) {
		if (ensureBackgroundService()) {
			backgroundService.setTracking(driver, paused);
		}
	}

	public void setPictogramElement(PictogramElementModel pictogramElement) {
		this.pictogramElement = pictogramElement;
	}

	public void setSignatureElement(SignatureElementModel signatureElement) {
		this.signatureElement = signatureElement;
	}

	public OrderService getOrderService() {
		if (ensureBackgroundService()) {
			return backgroundService.getOrderManager();
		}
		return null;
	}

	public StatusChangeDialog getStatusChangeDialog() {
		if (ensureBackgroundService()) {
			return backgroundService.getStatusProvider();
		}
		return null;
	}

	public ScannerLauncher createScannerLauncher() {
		return new ScannerLauncher();
	}

	public ImageDownloader getImageDownloader() {
		if (ensureBackgroundService()) {
			return backgroundService.getImageDownloader();
		}
		return null;
	}

	/**
	 * Reports logged out whenever no service is available.
	 */
	public boolean isLoggedIn() {
		if (ensureBackgroundService()) {
			return backgroundService.isLoggedIn();
		}
		return false;
	}

	public boolean isReady() {
		return ready;
	}

	public void setOrderCallback(FormEventListener callback) {
		if (ensureBackgroundService()) {
			backgroundService.setOrderCallback(callback);
		}
	}

	public AttachmentManager getAttachmentManager() {
		if (ensureBackgroundService()) {
			return backgroundService.getAttachmentManager();
		}
		return null;
	}

	public String getGcmToken() {
		if (ensureBackgroundService()) {
			return backgroundService.getGcmToken();
		}
		return null;
	}

	/**
	 * Returns the service's selected order, or null when there is no service.
	 */
	public AbstractOrderModel getCurrentOrder() {
		if (ensureBackgroundService()) {
			return backgroundService.getSelectedOrder();
		}
		return null;
	}

	public MessageStore getMessageStore() {
		if (ensureBackgroundService()) {
			return backgroundService.getMessageStore();
		}
		return null;
	}

	public DriverService getDriverService() {
		if (ensureBackgroundService()) {
			if (backgroundService != null) {
				return backgroundService.getDriverProvider();
			}
		}
		return null;
	}

	public TourController getTourController() {
		if (ensureBackgroundService()) {
			return backgroundService.getTourController();
		}
		return null;
	}

	public FormController getFormController() {
		if (ensureBackgroundService()) {
			return backgroundService.getFormController();
		}
		return null;
	}

	public void setListener(DriverListListener listener) {
		this.listener = listener;
	}

	public BackgroundService getBackgroundService() {
		return backgroundService;
	}

	public void setTourController(TourController controller) {
		if (ensureBackgroundService()) {
			backgroundService.setTourController(controller);
		}
	}

	public void setCurrentOrder(OrderModel order) {
		if (ensureBackgroundService()) {
			backgroundService.setSelectedOrder(order);
		}
	}

	public AbstractOrderModel getOrder(String orderId) {
		if (ensureBackgroundService()) {
			if (backgroundService != null) {
				return backgroundService.findOrderById(orderId);
			}
		}
		return null;
	}

	public void resetSession() {
		if (ensureBackgroundService()) {
			backgroundService.resetSession();
		}
	}

	public void setDriver(DriverModel driver) {
		if (ensureBackgroundService()) {
			backgroundService.setDriver(driver);
		}
	}

	public void removeOrder(String orderId) {
		if (ensureBackgroundService()) {
			backgroundService.removeOrder(orderId);
		}
	}

	/**
	 * Falls back to a new empty list, so callers can iterate without a null check.
	 */
	public ArrayList getDiagCodes() {
		if (ensureBackgroundService()) {
			return backgroundService.getDiagCodes();
		}
		return new ArrayList();
	}

	public void setTrackingEnabled(boolean enabled) {
		if (ensureBackgroundService()) {
			backgroundService.setActive(enabled);
		}
	}

	public void logoutDriver() {
		if (ensureBackgroundService()) {
			backgroundService.logoutDriver();
		}
	}

	public void loginDriver(DriverModel driver) {
		if (ensureBackgroundService()) {
			backgroundService.onDriverLogin(driver);
		}
	}

	public void bindLocationService() {
		if (ensureBackgroundService()) {
			backgroundService.bindLocationService();
		}
	}

	public PictogramElementModel getPictogramElement() {
		return pictogramElement;
	}

	public void setDriverService(DriverService driverService) {
		if (ensureBackgroundService()) {
			backgroundService.setDriverProvider(driverService);
		}
	}

	/**
	 * Returns "-" when no service is available, and otherwise lets the service build the value
	 * from the key.
	 */
	public String getFrachtbriefnummer(String key) {
		ensureBackgroundService();
		if (backgroundService == null) {
			return "-";
		}
		return backgroundService.buildFrachtbriefnummer(key);
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Returns 0 without recording anything when the service is unavailable.
	 */
	public long registerFailedLogin() {
		if (ensureBackgroundService()) {
			return backgroundService.registerFailedLogin();
		}
		return 0;
	}

	/**
	 * Called on the instance, but it reads the static organization field.
	 */
	public boolean isOrganizationEmpty() {
		return "".equals(this.organization);
	}

	/**
	 * With no service, this reports 5 seconds rather than zero.
	 */
	public int getSecondsUntilLogin() {
		if (ensureBackgroundService()) {
			return backgroundService.getSecondsUntilLogin();
		}
		return 5;
	}

	/**
	 * The empty-array fallback spares callers a null check.
	 */
	public OrderModel[] getOrders() {
		if (ensureBackgroundService()) {
			return backgroundService.getOrders();
		}
		return new OrderModel[0];
	}

	public Location getLocation() {
		if (ensureBackgroundService()) {
			return backgroundService.getLastLocation();
		}
		return null;
	}

	public void setTariffPolygons(List polygons) {
		if (ensureBackgroundService()) {
			backgroundService.setTariffPolygons(polygons);
		}
	}

	public void setStatusChangeDialog(StatusChangeDialog alerts) {
		if (ensureBackgroundService()) {
			backgroundService.setStatusProvider(alerts);
		}
	}

	public SecurityHeader getSecurityHeader() {
		if (ensureBackgroundService()) {
			return backgroundService.getSession();
		}
		return null;
	}

	public void setDiagCodes(ArrayList diagCodes) {
		if (ensureBackgroundService()) {
			backgroundService.setDiagCodes(diagCodes);
		}
	}

	public Calendar getNextRetryTime() {
		if (ensureBackgroundService()) {
			return backgroundService.getNextRetryTime();
		}
		return null;
	}

	public void setOrders(OrderModel[] orders) {
		if (ensureBackgroundService()) {
			backgroundService.setOrders(orders);
		}
	}

	/**
	 * An empty list when there is no service, otherwise the service's own list.
	 */
	public List getTariffPolygons() {
		if (!ensureBackgroundService() || backgroundService == null) {
			return new ArrayList();
		}
		return backgroundService.getTariffPolygons();
	}

	public void setStatusCallback(StatusCallback callback) {
		if (ensureBackgroundService()) {
			backgroundService.setStatusCallback(callback);
		}
	}

	public long getFailedLoginCount() {
		if (ensureBackgroundService()) {
			return backgroundService.getFailedLoginCount();
		}
		return 0l;
	}

	/**
	 * False whenever no service can be obtained; otherwise it reflects the service's network
	 * check.
	 */
	public boolean isConnected() {
		if (ensureBackgroundService()) {
			if (backgroundService == null) {
				return false;
			}
		}
		if (backgroundService == null) {
			return false;
		}
		return backgroundService.isNetworkAvailable();
	}

	public int getPendingRequestCount() {
		if (ensureBackgroundService()) {
			return backgroundService.getPendingRequestCount();
		}
		// Returns -3 when no service is available, rather than 0.
		return -3;
	}

	/**
	 * Passes the string on as the service's session token.
	 */
	public void setUser(String session) {
		if (ensureBackgroundService()) {
			backgroundService.setSessionToken(session);
		}
	}

	public boolean authenticate(String session, String language, String username) {
		if (ensureBackgroundService()) {
			return backgroundService.checkAccess(session, language, username);
		}
		return false;
	}

	/**
	 * Stores the drivers in the service first, then notifies the listener on a new background
	 * thread. onDriversLoaded therefore runs off the caller's thread, and Android requires any
	 * view updates in it to be posted to the UI thread. With no service, nothing is stored and no
	 * one is notified.
	 */
	public void updateDrivers(DriverModel[] drivers) {
		if (ensureBackgroundService()) {
			backgroundService.setDrivers(drivers);
			if (listener != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						listener.onDriversLoaded(drivers);
					}
				}).start();
			}
		}
	}

	public void endSession(boolean notifyUi, boolean forced) {
		if (ensureBackgroundService()) {
			backgroundService.endSession(notifyUi, forced);
		}
	}

	public void setLocale(String locale) {
		if (ensureBackgroundService()) {
			backgroundService.setLanguage(locale);
		}
	}

	public void setParameters(ParameterModel parameters) {
		if (ensureBackgroundService()) {
			backgroundService.setParameters(parameters);
		}
	}

	public void setLogging(boolean enabled) {
		this.loggingEnabled = enabled;
	}

	public boolean isServiceReady() {
		if (ensureBackgroundService()) {
			return backgroundService.isReady();
		}
		return false;
	}

	public DriverModel[] getDrivers() {
		if (ensureBackgroundService()) {
			return backgroundService.getDrivers();
		}
		return new DriverModel[0];
	}

	public Context getContext() {
		if (ensureBackgroundService()) {
			return backgroundService.getContext();
		}
		return null;
	}

	public boolean isLogging() {
		return loggingEnabled;
	}

	public ManualManager getManualManager() {
		return backgroundService.getManualManager();
	}

	public SignatureElementModel getSignatureElement() {
		return signatureElement;
	}

	/**
	 * Sets the cached service directly, and ensureBackgroundService then reuses it instead of
	 * asking the connection.
	 */
	public void setBackgroundService(BackgroundService backgroundService) {
		this.backgroundService = backgroundService;
	}

	public long getPauseDuration() {
		if (ensureBackgroundService()) {
			return backgroundService.getTrackingDuration();
		}
		return 0l;
	}

	public void resetLoginLimits() {
		if (ensureBackgroundService()) {
			backgroundService.resetLoginLimits();
		}
	}

}
