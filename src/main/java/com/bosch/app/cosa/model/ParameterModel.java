/*
 * Keeps one bundle of app settings: flags, timings, limits, vehicle and contract texts, a map of
 * endpoint URLs, a menu feature list, order-type and client lookup tables, reject options and a
 * cached list of tour dates. Most members are plain setters and getters filled by other code; a
 * few setters also push values into the AppSession singleton or into the formattedData map.
 * getValue, inherited from ReflectiveObservable, answers expression lookups from formattedData
 * first and falls back to reflective field access. Tour dates load asynchronously: reloadTourDates
 * starts a TourDatesFeed request, and the cycle closes when setTourDates receives the result,
 * clears the running flag and notifies the registered listener.
 */
package com.bosch.app.cosa.model;

import android.util.ArrayMap;

import app.data.TourDatesFeed;

import app.login.ResourceStrings;

import app.model.ReflectiveObservable;

import app.session.AppSession;

import app.util.HashUtils;
import app.util.StringUtils;
import app.util.VersionUtils;

import app.listener.TourDatesListener;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParameterModel extends ReflectiveObservable {
	/**
	 * Keys of the urls map. setUrl stores one address per constant, and a second setUrl for the
	 * same constant replaces the first.
	 */
	public enum URL_TYPE {
		DRIVERS, FORMS, IMAGES, LOCATIONS, MESSAGES, ORDERS, SERVICES, STATES, DIAGCODES, DESTINATIONS, GARAGES, TRUCKS, TOURS, DOCUMENTS, TOURDATES, TARIFPOLYGONE, LOG,
		CONTROLMESSAGES, MTAN, GENERAL, PUSH_RECEIVED, FILES, ATTACHMENTS, APP_SETTINGS, MANUAL
	}

	/**
	 * Members of locationProviders. isLocationProviderEnabled only checks membership, so the order
	 * of that list and any duplicates in it make no difference.
	 */
	public enum LOCATION_PROVIDER {
		ANDROID_NATIVE, FUSED_LOCATION_PROVIDER
	}

	private String name;
	private String vertragspartner;
	private String gms = "";
	private String frachtfuehrer = "";
	private String kennzeichen = "";
	private String anhKennzeichen = "";
	private String nutzlastLkw = "";
	private String nutzlastAnhaenger = "";
	private String zugnummer = "";
	private String androidVersion;
	private String apkUrl;
	private boolean newVersionAvailable;
	private boolean androidNoAnimations;
	private String gmApiKey = "";
	private int lkwId;
	private int retryInterval;
	private int maxAge;
	private int maxAge401;
	private int maxAge500;
	private int geoLocationFlush;
	private int flushMinDelay;
	private int geoLocatingFrequency;
	private boolean geoLocationOnStateChange;
	private int alarmMaxTime;
	private int diagCodeMinLength = 8;
	private boolean hideQueueButton;
	private boolean driverLoginWithUsernamePassword;
	private int imageMaxPixels = 1920;
	private String completeLogoutPin = "";
	private String currentDeviceToken;
	private int autoLogoutAfter;
	private boolean orderCanUndoTerminalState;
	private int orderRestrictUndoSteps;
	private boolean orderDetailsShowReportButton;
	private boolean orderDetailsRequiresPin;
	private int pinTimeout;
	private int pinMaxRetries;
	private boolean confirmChangeLkw;
	private boolean showGarageButton;
	private boolean autoShowGarageList;
	private boolean showDispoMap = true;
	private boolean restrictToFirstOrder;
	private boolean orderDeleteOnTerminalState;
	private boolean orderAllowStatusUndo;
	private Date orderDeleteMaxAge;
	private boolean disableQuestionOnClosingOrder;
	private boolean embeddFormImagesInJson;
	private long logFormChangesSendInterval;
	private boolean allowGpsTimeCorrection = true;
	private boolean forceAutostart;
	private boolean forceRestart;
	private boolean displayPhoneButtonWithoutPhoneFunctionality;
	private boolean showVinInTourOverview;
	private boolean showStellplatzInTourOverview;
	/**
	 * Insertion-ordered map from URL_TYPE to address, filled only through setUrl and read by
	 * getUrl and hasUrl.
	 */
	private final Map<URL_TYPE, String> urls;
	private final ArrayList<TelefonModel> telefonModels;
	/**
	 * Stays null until setTourDates runs; getTourDates hides that by handing out a new empty list.
	 */
	private List<CargoDateModel> tourDates;
	private TourDatesFeed tourDatesDAORemote = null;
	/**
	 * Guard against overlapping tour-date requests, read and written only through the synchronized
	 * accessors so that every thread sees the latest value.
	 */
	private boolean tourDatesRequestRunning = false;
	private boolean hideLanguageButton = false;
	/**
	 * A single listener slot: setTourDatesLoadListener replaces any earlier listener rather than
	 * adding one.
	 */
	private TourDatesListener tourDatesLoadListener = null;
	private boolean reminderStartsImmediately = true;
	private boolean reminderStupidInterval = true;
	private int stateChangeReminderInterval;
	private boolean hideBenachrichtigungsButton = false;
	private int soundRepeat = 0;
	private boolean showStatusHistory = false;
	private boolean allowStatusTimestampEditing;
	private long reminderStartDelay = 100;
	/**
	 * Null until setConnectedSdis is called. The getter returns the same list object, so changes
	 * made by callers show up here.
	 */
	private ArrayList<String> connectedSdis;
	private boolean hidePermissionButton = false;
	private boolean showPTVDeviceIdButton = false;
	private boolean showPdfPreviewButton = false;
	private boolean showGrenzuebergangWarnung = false;
	private boolean syncFormUploadProgress = true;
	private boolean triggerLocationRequestManually = false;
	private boolean allowMapSatelliteSwitch = false;
	private boolean disableMapPreviews = false;
	private boolean hideTourFormularButton = false;
	private boolean firebaseLogAddtionalData = true;
	private boolean firebaseLogOnDestroy = true;
	/**
	 * Starts with FUSED_LOCATION_PROVIDER, added in the constructor. To use a different set, call
	 * clearLocationProviders and then addLocationProvider for each wanted provider.
	 */
	private List<LOCATION_PROVIDER> locationProviders = new ArrayList<>();
	private boolean sendAppSettings = false;
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds, a default interval of one day.
	 */
	private long sendAppSettingsInterval = 1000L * 60L * 60L * 24L;
	/**
	 * Feature type strings compared by hasFeature and by the icon switch in addFeature. Names and
	 * values don't pair up word for word: FEATURE_FORMULARE holds "documents" and
	 * FEATURE_DOCUMENTS holds "files", so match through the constants rather than by reading the
	 * name.
	 */
	public static final String FEATURE_TOURS = "tours";
	public static final String FEATURE_MESSAGES = "messages";
	public static final String FEATURE_NAVIGATION = "navigation";
	public static final String FEATURE_LOGOUT = "logout";
	public static final String FEATURE_ORDERS = "orders";
	public static final String FEATURE_OBD2 = "obd2";
	public static final String FEATURE_PAUSE = "pause";
	public static final String FEATURE_DISPATCHING = "dispatching";
	public static final String FEATURE_FORMULARE = "documents";
	public static final String FEATURE_DOCUMENTS = "files";
	public static final String FEATURE_LANGUAGE = "language";
	public static final String FEATURE_MANUAL = "manual";

	/**
	 * Adds to the general reject list, which is used when no list exists for a given client key. A
	 * null argument is dropped silently.
	 */
	public void addOrderRejectOptionModel(OrderRejectOptionModel orderRejectOptionModel) {
		if (orderRejectOptionModel != null) {
			this.rejectOptionModels.add(orderRejectOptionModel);
		}
	}

	/**
	 * Returns the live map, so a caller that changes it changes this model's lookup table.
	 */
	public Map<String, String> getAuftraggeber() {
		return auftraggeber;
	}

	public Map<String, String> getOrderType() {
		return orderTypes;
	}

	public ArrayList<OrderRejectOptionModel> getRejectOptionModels() {
		return rejectOptionModels;
	}

	/**
	 * Creates the per-key list on first use even when the option is null, so a call with null
	 * registers an empty list for that key. From then on getRejectOptionModels(code) returns that
	 * empty list instead of falling back to the general one.
	 */
	public void addOrderRejectOptionModel(String auftraggeber, OrderRejectOptionModel orderRejectOptionModel) {
		ArrayList<OrderRejectOptionModel> tRejectOptionModels = this.rejectOptionModelsByType.get(auftraggeber);
		if (tRejectOptionModels == null) {
			tRejectOptionModels = new ArrayList<>();
			this.rejectOptionModelsByType.put(auftraggeber, tRejectOptionModels);
		}
		if (orderRejectOptionModel != null) {
			tRejectOptionModels.add(orderRejectOptionModel);
		}
	}

	/**
	 * Looks up the value stored by addAuftraggeber under the given key; an unknown key gives null.
	 */
	public String getAuftraggeber(String orderType) {
		return this.auftraggeber.get(orderType);
	}

	/**
	 * Looks up the value stored by addOrderType under the given key; null when that key was never
	 * added.
	 */
	public String getOrderType(String auftraggeberCode) {
		return this.orderTypes.get(auftraggeberCode);
	}

	/**
	 * Prefers the list registered for this key and otherwise returns the general list from the
	 * no-argument overload, so the result is never null. Both are the stored lists, not copies.
	 */
	public ArrayList<OrderRejectOptionModel> getRejectOptionModels(String auftraggeberCode) {
		ArrayList<OrderRejectOptionModel> tRejectOptionModels = this.rejectOptionModelsByType.get(auftraggeberCode);
		if (tRejectOptionModels == null) {
			tRejectOptionModels = getRejectOptionModels();
		}
		return tRejectOptionModels;
	}

	/**
	 * A menu entry built by addFeature. The type identifies it, the title is the display text, and
	 * faIcon holds the icon as a ready-made character string.
	 */
	public static class Feature {
		private String title = "";
		private String type = "";
		private String faIcon = "";
		private boolean translateLocal = true;

		/**
		 * Shared by every Feature instance. It maps German titles to string resource ids, and
		 * "Dokumente" and "Formulare" both point at the same resource.
		 */
		public static Map<String, Integer> resourceIds = null;
		{
			// This instance initializer runs on every construction, but the null check means only
			// the first Feature built fills the static map; later ones leave it as it is. The 13
			// entries match the initial capacity.
			if (resourceIds == null) {
				resourceIds = new ArrayMap<>(13);
				resourceIds.put("Touren", R.string.main_tours);
				resourceIds.put("Nachrichten", R.string.main_messages);
				resourceIds.put("Navigation", R.string.main_navi);
				resourceIds.put("Logout", R.string.main_logout);
				resourceIds.put("Aufträge", R.string.main_orders);
				resourceIds.put("Schadensdiagnose", R.string.main_diagnostics);
				resourceIds.put("Pause", R.string.main_pause);
				resourceIds.put("Disposition", R.string.main_dispo);
				resourceIds.put("Dokumente", R.string.main_documents);
				resourceIds.put("Formulare", R.string.main_documents);
				resourceIds.put("Daten", R.string.data);
				resourceIds.put("Sprache", R.string.sprache);
				resourceIds.put("Fahrerhandbuch", R.string.manual);
			}

		}

		public String getFaIcon() {
			return faIcon;
		}

		public String getTitle() {
			return title;
		}

		public String getType() {
			return type;
		}

		public boolean isTranslateLocal() {
			return translateLocal;
		}

		public void setFaIcon(String faIcon) {
			this.faIcon = faIcon;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTranslateLocal(boolean translateLocal) {
			this.translateLocal = translateLocal;
		}

		public void setType(String type) {
			this.type = type;
		}

		/**
		 * Two features are equal when their type strings match; otherwise the result falls back to
		 * Object identity. This lets ArrayList.contains and remove find a feature by its type
		 * alone.
		 */
		@Override
		public boolean equals(Object object) {
			if (object instanceof Feature && this.type.equals(((Feature) object).getType())) {
				return true;
			}
			return super.equals(object);
		}

	}

	/**
	 * Text values for getValue, keyed by field name. Only setAnhKennzeichen, setKennzeichen,
	 * setLkwId, setVertragspartner and setZugnummer write here, and setVertragspartner writes
	 * under the key "formattedVertragspartner".
	 */
	private final Map<String, String> formattedData = new ArrayMap<>();
	/**
	 * Kept in the order addFeature was called. The capacity of 4 is only a starting size and grows
	 * as needed.
	 */
	private final ArrayList<Feature> features;
	private final ArrayList<OrderRejectOptionModel> rejectOptionModels;
	private final Map<String, ArrayList<OrderRejectOptionModel>> rejectOptionModelsByType;
	/**
	 * Insertion-ordered lookup tables. Putting an existing code again replaces its value but keeps
	 * its original position.
	 */
	private final Map<String, String> auftraggeber = new LinkedHashMap<>();

	private final Map<String, String> orderTypes = new LinkedHashMap<>();

	/**
	 * Filled by addOrderEmptyTripOption in call order, with duplicates kept.
	 */
	private final ArrayList<String> orderEmptyTripOptions;

	/**
	 * Field initializers run before this body, so the assignments here win. showDispoMap, declared
	 * true, ends up true only when AppSession.productName equals the fixed product string.
	 * loadPreviewPdfInBackground, declared true, ends up false when AppSession.appName equals that
	 * string. Both read AppSession static fields once, at construction, so later changes to those
	 * fields don't reach a model that is already built.
	 */
	public ParameterModel() {
		this.confirmChangeLkw = false;
		this.urls = new LinkedHashMap<>();
		this.telefonModels = new ArrayList<>();
		this.features = new ArrayList<>(4);
		this.rejectOptionModels = new ArrayList<>();
		this.orderEmptyTripOptions = new ArrayList<>(5);
		this.orderAllowStatusUndo = false;
		this.setShowDispoMap("PORTA".equals(AppSession.productName));
		this.rejectOptionModelsByType = new ArrayMap<>();
		loadPreviewPdfInBackground = !"PORTA".equals(AppSession.appName);
		locationProviders.add(LOCATION_PROVIDER.FUSED_LOCATION_PROVIDER);
	}

	/**
	 * Private, so only reloadTourDates and setTourDates change the flag.
	 */
	private synchronized void setTourDatesRequestRunning(boolean tourDatesRequestRunning) {
		this.tourDatesRequestRunning = tourDatesRequestRunning;
	}

	/**
	 * Behaves like Map.put: a repeated code overwrites its value.
	 */
	public void addAuftraggeber(String code, String value) {
		this.auftraggeber.put(code, value);
	}

	/**
	 * Builds a Feature and appends it without a duplicate check, so adding the same type twice
	 * gives two entries, and hasFeature returns true either way.
	 */
	public void addFeature(String featureType, String title, String faIcon,
			boolean translateLocal) {
		Feature lFeature = new Feature();
		lFeature.setType(featureType);
		lFeature.setTitle(title);
		lFeature.setTranslateLocal(translateLocal);
		// A non-blank faIcon is read as an HTML hex entity. "&#x" and ";" are stripped and the
		// rest is parsed as base 16, so "&#x41;" gives "41", code point 65, and the one-character
		// string "A". Text that isn't hex throws NumberFormatException, and a value above the
		// Unicode range makes Character.toChars throw. Neither is caught here.
		if (faIcon != null && !faIcon.trim().equals("")) {
			String unicode = faIcon.replace("&#x", "").replace(";", "");
			int codePoint = Integer.parseInt(unicode, 16);
			String resultString = new String(Character.toChars(codePoint));
			lFeature.setFaIcon(resultString);
		} else {
			// With no icon given, a default glyph is taken from string resources for known types,
			// and orders and tours share the list icon. A type outside the switch, such as
			// FEATURE_LANGUAGE, keeps the null or blank value passed in. A null featureType throws
			// NullPointerException at the switch on a String.
			switch (featureType) {
				case ParameterModel.FEATURE_ORDERS:
					faIcon = ResourceStrings.getInstance().getString(R.string.fa_icon_list);
					break;
				case ParameterModel.FEATURE_TOURS:
					faIcon = ResourceStrings.getInstance().getString(R.string.fa_icon_list);
					break;
				case ParameterModel.FEATURE_MESSAGES:
					faIcon = ResourceStrings.getInstance().getString(R.string.fa_icon_envelope);
					break;
				case ParameterModel.FEATURE_LOGOUT:
					faIcon = ResourceStrings.getInstance().getString(R.string.fa_icon_power_off);
					break;
				case ParameterModel.FEATURE_PAUSE:
					faIcon = ResourceStrings.getInstance().getString(R.string.fa_icon_coffee);
					break;
				case ParameterModel.FEATURE_DISPATCHING:
					faIcon = ResourceStrings.getInstance().getString(R.string.fa_map_signs);
					break;
				case ParameterModel.FEATURE_OBD2:
					faIcon = ResourceStrings.getInstance().getString(R.string.fa_wrench);
					break;
				case ParameterModel.FEATURE_NAVIGATION:
					faIcon = ResourceStrings.getInstance().getString(R.string.fa_map);
					break;
				case ParameterModel.FEATURE_MANUAL:
					faIcon = ResourceStrings.getInstance().getString(R.string.fa_book);
					break;
				case ParameterModel.FEATURE_DOCUMENTS:
					faIcon = ResourceStrings.getInstance().getString(R.string.fa_copy);
					break;
				case ParameterModel.FEATURE_FORMULARE:
					faIcon = ResourceStrings.getInstance().getString(R.string.fa_file_text_o);
					break;
			}
			// The resource text is stored unconverted, unlike the hex branch above, so these
			// resources already hold the glyph itself.
			lFeature.setFaIcon(faIcon);
		}
		this.features.add(lFeature);
	}

	/**
	 * Appends without a duplicate check.
	 */
	public void addLocationProvider(LOCATION_PROVIDER locationProvider) {
		this.locationProviders.add(locationProvider);
	}

	public void addOrderEmptyTripOption(String option) {
		this.orderEmptyTripOptions.add(option);
	}

	public void addOrderType(String code, String value) {
		this.orderTypes.put(code, value);
	}

	public void addTelefonModel(TelefonModel telefonModel) {
		this.telefonModels.add(telefonModel);
	}

	/**
	 * Also removes the default provider that the constructor adds.
	 */
	public void clearLocationProviders() {
		this.locationProviders.clear();
	}

	public int getAlarmMaxTime() {
		return alarmMaxTime;
	}

	public String getAndroidVersion() {
		return androidVersion;
	}

	public String getAnhKennzeichen() {
		return anhKennzeichen;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public int getAutoLogoutAfter() {
		return autoLogoutAfter;
	}

	public String getCompleteLogoutPin() {
		return completeLogoutPin;
	}

	public ArrayList<String> getConnectedSdis() {
		return connectedSdis;
	}

	public String getCurrentDeviceToken() {
		return currentDeviceToken;
	}

	public int getDiagCodeMinLength() {
		return diagCodeMinLength;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Feature> getFeatures() {
		return features;
	}

	public int getFlushMinDelay() {
		return flushMinDelay;
	}

	public String getFrachtfuehrer() {
		return frachtfuehrer;
	}

	public int getGeoLocatingFrequency() {
		return geoLocatingFrequency;
	}

	public int getGeoLocationFlush() {
		return geoLocationFlush;
	}

	public String getGmApiKey() {
		return gmApiKey;
	}

	public String getGms() {
		return gms;
	}

	public int getImageMaxPixels() {
		return imageMaxPixels;
	}

	public String getKennzeichen() {
		return kennzeichen;
	}

	public int getLkwId() {
		return lkwId;
	}

	public long getLogFormChangesSendInterval() {
		return logFormChangesSendInterval;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public int getMaxAge401() {
		return maxAge401;
	}

	public int getMaxAge500() {
		return maxAge500;
	}

	public String getName() {
		return name;
	}

	public String getNutzlastAnhaenger() {
		return nutzlastAnhaenger;
	}

	public String getNutzlastLkw() {
		return nutzlastLkw;
	}

	public Date getOrderDeleteMaxAge() {
		return orderDeleteMaxAge;
	}

	public ArrayList<String> getOrderEmptyTripOptions() {
		return orderEmptyTripOptions;
	}

	public int getOrderRestrictUndoSteps() {
		return orderRestrictUndoSteps;
	}

	public int getPinMaxRetries() {
		return pinMaxRetries;
	}

	public int getPinTimeout() {
		return pinTimeout;
	}

	public long getReminderStartDelay() {
		return reminderStartDelay;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public long getSendAppSettingsInterval() {
		return sendAppSettingsInterval;
	}

	public int getSoundRepeat() {
		return soundRepeat;
	}

	public int getStateChangeReminderInterval() {
		return stateChangeReminderInterval;
	}

	public List<TelefonModel> getTelefonModels() {
		return telefonModels;
	}

	/**
	 * The empty list is created on each call and never stored, so items added to it are lost; use
	 * setTourDates to keep a list.
	 */
	public List<CargoDateModel> getTourDates() {
		if (tourDates == null) {
			return new ArrayList<CargoDateModel>();
		}
		return tourDates;
	}

	public TourDatesListener getTourDatesLoadListener() {
		return tourDatesLoadListener;
	}

	public String getUrl(URL_TYPE url_type) {
		return urls.get(url_type);
	}

	/**
	 * StringUtils.extractName reduces the expression to a field name. A hit in formattedData wins;
	 * otherwise ReflectiveObservable reads the field by that name. For example, after setLkwId(42)
	 * an expression naming lkwId yields "42" from the map. A setter given null stores null, the
	 * map lookup then misses, and the reflective path answers instead.
	 */
	@Override
	public String getValue(String expressionStr) {
		String fieldname = StringUtils.extractName(expressionStr);
		String val = formattedData.get(fieldname);
		if (val != null) {
			return val;
		} else {
			return super.getValue(fieldname, getClass(), this);
		}
	}

	public String getVertragspartner() {
		return vertragspartner;
	}

	public String getZugnummer() {
		return zugnummer;
	}

	/**
	 * Linear scan comparing type strings with equals; an empty feature list gives false.
	 */
	public boolean hasFeature(String type) {
		for (Feature tFeature : this.features) {
			if (tFeature.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A whitespace-only value such as "   " counts as no URL, the same as one that was never set.
	 */
	public boolean hasUrl(URL_TYPE url_type) {
		String tempStr = this.urls.get(url_type);
		if (tempStr == null || tempStr.trim().length() == 0) {
			return false;
		}
		return true;
	}

	public boolean isAllowGpsTimeCorrection() {
		return this.allowGpsTimeCorrection;
	}

	public boolean isAllowMapSatelliteSwitch() {
		return allowMapSatelliteSwitch;
	}

	public boolean isAllowStatusTimestampEditing() {
		return allowStatusTimestampEditing;
	}

	public boolean isAndroidNoAnimations() {
		return androidNoAnimations;
	}

	public boolean isAutoShowGarageList() {
		return autoShowGarageList;
	}

	public boolean isCheckOpenFormsOnLogout() {
		return checkOpenFormsOnLogout;
	}

	public boolean isConfirmChangeLkw() {
		return confirmChangeLkw;
	}

	public boolean isDisableMapPreviews() {
		return disableMapPreviews;
	}

	public boolean isDisableQuestionOnClosingOrder() {
		return disableQuestionOnClosingOrder;
	}

	public boolean isDisplayPhoneButtonWithoutPhoneFunctionality() {
		return displayPhoneButtonWithoutPhoneFunctionality;
	}

	public boolean isDriverLoginWithUsernamePassword() {
		return driverLoginWithUsernamePassword;
	}

	public boolean isEmbeddFormImagesInJson() {
		return embeddFormImagesInJson;
	}

	public boolean isFirebaseLogAddtionalData() {
		return firebaseLogAddtionalData;
	}

	public boolean isFirebaseLogOnDestroy() {
		return firebaseLogOnDestroy;
	}

	public boolean isForceAutostart() {
		return forceAutostart;
	}

	public boolean isForceRestart() {
		return forceRestart;
	}

	public boolean isGeoLocationOnStateChange() {
		return geoLocationOnStateChange;
	}

	public boolean isHideBenachrichtigungsButton() {
		return hideBenachrichtigungsButton;
	}

	public boolean isHideLanguageButton() {
		return hideLanguageButton;
	}

	public boolean isHidePermissionButton() {
		return hidePermissionButton;
	}

	public boolean isHideQueueButton() {
		return hideQueueButton;
	}

	public boolean isHideTourFormularButton() {
		return hideTourFormularButton;
	}

	public boolean isLoadPreviewPdfInBackground() {
		return loadPreviewPdfInBackground;
	}

	public boolean isLocationProviderEnabled(LOCATION_PROVIDER type) {
		return this.locationProviders.contains(type);
	}

	/**
	 * Zero, a negative value or the default 0 all mean change logging is off.
	 */
	public boolean isLogFormChanges() {
		return this.getLogFormChangesSendInterval() > 0;
	}

	public boolean isNewVersionAvailable() {
		return newVersionAvailable;
	}

	public boolean isOrderAllowStatusUndo() {
		return orderAllowStatusUndo;
	}

	public boolean isOrderCanUndoTerminalState() {
		return orderCanUndoTerminalState;
	}

	public boolean isOrderDeleteOnTerminalState() {
		return orderDeleteOnTerminalState;
	}

	public boolean isOrderDetailsRequiresPin() {
		return orderDetailsRequiresPin;
	}

	public boolean isOrderDetailsShowReportButton() {
		return orderDetailsShowReportButton;
	}

	public boolean isReminderStartsImmediately() {
		return reminderStartsImmediately;
	}

	public boolean isReminderStupidInterval() {
		return reminderStupidInterval;
	}

	public boolean isRestrictToFirstOrder() {
		return restrictToFirstOrder;
	}

	public boolean isSendAppSettings() {
		return sendAppSettings;
	}

	public boolean isShowDispoMap() {
		return showDispoMap;
	}

	public boolean isShowGarageButton() {
		return showGarageButton;
	}

	public boolean isShowGrenzuebergangWarnung() {
		return showGrenzuebergangWarnung;
	}

	public boolean isShowPTVDeviceIdBtn() {
		return showPTVDeviceIdButton;
	}

	public boolean isShowPdfPreviewButton() {
		return showPdfPreviewButton;
	}

	public boolean isShowStatusHistory() {
		return showStatusHistory;
	}

	public boolean isShowStellplatzInTourOverview() {
		return showStellplatzInTourOverview;
	}

	public boolean isShowVinInTourOverview() {
		return showVinInTourOverview;
	}

	public boolean isSyncFormUploadProgress() {
		return syncFormUploadProgress;
	}

	public synchronized boolean isTourDatesRequestRunning() {
		return tourDatesRequestRunning;
	}

	/**
	 * Hashes the candidate with HashUtils.md5 and compares the result with the stored
	 * completeLogoutPin, so that field is expected to hold the hash text, not the plain PIN. The
	 * string comparison is case-sensitive, so both sides must use the same hash format. Null or
	 * empty input is rejected before hashing.
	 */
	public boolean isValidLogoutPin(String logoutPin) {
		if (logoutPin == null || logoutPin.equals("")
				|| !HashUtils.md5(logoutPin).equals(this.getCompleteLogoutPin())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Ignores the call while a request is outstanding. The flag is set before the listener hears
	 * dismissDialogIfShown and before requestData runs. It is cleared only in setTourDates, so a
	 * request that never delivers blocks every later reload.
	 */
	public void reloadTourDates() {
		if (isTourDatesRequestRunning()) {
			return; // already running
		}
		// The feed is created on first use and reused for every later reload.
		if (tourDatesDAORemote == null) {
			tourDatesDAORemote = new TourDatesFeed();
		}
		setTourDatesRequestRunning(true);

		if (tourDatesLoadListener != null) {
			tourDatesLoadListener.dismissDialogIfShown();
		}

		tourDatesDAORemote.requestData();
	}

	public void setAlarmMaxTime(int alarmMaxTime) {
		this.alarmMaxTime = alarmMaxTime;
	}

	public void setAllowGpsTimeCorrection(boolean allowGpsTimeCorrection) {
		this.allowGpsTimeCorrection = allowGpsTimeCorrection;
	}

	public void setAllowMapSatelliteSwitch(boolean allowMapSatelliteSwitch) {
		this.allowMapSatelliteSwitch = allowMapSatelliteSwitch;
	}

	public void setAllowStatusTimestampEditing(boolean allowStatusTimestampEditing) {
		this.allowStatusTimestampEditing = allowStatusTimestampEditing;
	}

	public void setAndroidNoAnimations(boolean androidNoAnimations) {
		this.androidNoAnimations = androidNoAnimations;
	}

	/**
	 * Recomputes newVersionAvailable on each call through VersionUtils.isNewerVersion, with the
	 * fixed string "1.13.0" as the first argument and the given value as the second. A later
	 * setNewVersionAvailable overrides the result until the next call here.
	 */
	public void setAndroidVersion(String value) {
		this.androidVersion = value;
		this.newVersionAvailable = VersionUtils.isNewerVersion("1.13.0", value);
	}

	/**
	 * Also mirrored into formattedData so that getValue answers from there.
	 */
	public void setAnhKennzeichen(String anhKennzeichen) {
		this.anhKennzeichen = anhKennzeichen;
		formattedData.put("anhKennzeichen", anhKennzeichen);
	}

	public void setApkUrl(String value) {
		this.apkUrl = value;
	}

	public void setAutoLogoutAfter(int autoLogoutAfter) {
		this.autoLogoutAfter = autoLogoutAfter;
	}

	public void setAutoShowGarageList(boolean autoShowGarageList) {
		this.autoShowGarageList = autoShowGarageList;
	}

	/**
	 * Declared here among the methods; it defaults to false.
	 */
	private boolean checkOpenFormsOnLogout = false;

	public void setCheckOpenFormsOnLogout(boolean checkOpenFormsOnLogout) {
		this.checkOpenFormsOnLogout = checkOpenFormsOnLogout;
	}

	public void setCompleteLogoutPin(String completeLogoutPin) {
		this.completeLogoutPin = completeLogoutPin;
	}

	public void setConfirmChangeLkw(boolean confirmChangeLkw) {
		this.confirmChangeLkw = confirmChangeLkw;
	}

	public void setConnectedSdis(ArrayList<String> connectedSdis) {
		this.connectedSdis = connectedSdis;
	}

	public void setCurrentDeviceToken(String currentDeviceToken) {
		this.currentDeviceToken = currentDeviceToken;
	}

	public void setDiagCodeMinLength(int diagCodeMinLength) {
		this.diagCodeMinLength = diagCodeMinLength;
	}

	public void setDisableMapPreviews(boolean disableMapPreviews) {
		this.disableMapPreviews = disableMapPreviews;
	}

	public void setDisableQuestionOnClosingOrder(boolean disableQuestionOnClosingOrder) {
		this.disableQuestionOnClosingOrder = disableQuestionOnClosingOrder;
	}

	public void setDisplayPhoneButtonWithoutPhoneFunctionality(
			boolean displayPhoneButtonWithoutPhoneFunctionality) {
		this.displayPhoneButtonWithoutPhoneFunctionality = displayPhoneButtonWithoutPhoneFunctionality;
	}

	public void setDriverLoginWithUsernamePassword(boolean driverLoginWithUsernamePassword) {
		this.driverLoginWithUsernamePassword = driverLoginWithUsernamePassword;
	}

	public void setEmbeddFormImagesInJson(boolean embeddFormImagesInJson) {
		this.embeddFormImagesInJson = embeddFormImagesInJson;
	}

	public void setFirebaseLogAddtionalData(boolean firebaseLogAddtionalData) {
		this.firebaseLogAddtionalData = firebaseLogAddtionalData;
	}

	public void setFirebaseLogOnDestroy(boolean firebaseLogOnDestroy) {
		this.firebaseLogOnDestroy = firebaseLogOnDestroy;
	}

	public void setFlushMinDelay(int value) {
		this.flushMinDelay = value;
	}

	/**
	 * Besides storing the flag, this passes the same value to AppSession.getInstance().setReady,
	 * so the session changes at the moment the setting is applied.
	 */
	public void setForceAutostart(boolean forceAutostart) {
		this.forceAutostart = forceAutostart;
		AppSession.getInstance().setReady(forceAutostart);
	}

	/**
	 * Besides storing the flag, this passes the same value to AppSession.getInstance().setActive
	 * at the moment it is applied.
	 */
	public void setForceRestart(boolean forceRestart) {
		this.forceRestart = forceRestart;
		AppSession.getInstance().setActive(forceRestart);
	}

	public void setFrachtfuehrer(String frachtfuehrer) {
		this.frachtfuehrer = frachtfuehrer;
	}

	public void setGeoLocatingFrequency(int value) {
		this.geoLocatingFrequency = value;
	}

	public void setGeoLocationFlush(int value) {
		this.geoLocationFlush = value;
	}

	public void setGeoLocationOnStateChange(boolean geoLocationOnStateChange) {
		this.geoLocationOnStateChange = geoLocationOnStateChange;
	}

	public void setGmApiKey(String value) {
		this.gmApiKey = value;
	}

	public void setGms(String gms) {
		this.gms = gms;
	}

	public void setHideBenachrichtigungsButton(boolean hideBenachrichtigungsButton) {
		this.hideBenachrichtigungsButton = hideBenachrichtigungsButton;
	}

	public void setHideLanguageButton(boolean hideLanguageButton) {
		this.hideLanguageButton = hideLanguageButton;
	}

	public void setHidePermissionButton(boolean hidePermissionButton) {
		this.hidePermissionButton = hidePermissionButton;
	}

	public void setHideQueueButton(boolean hideQueueButton) {
		this.hideQueueButton = hideQueueButton;
	}

	public void setHideTourFormularButton(boolean hideTourFormularButton) {
		this.hideTourFormularButton = hideTourFormularButton;
	}

	public void setImageMaxPixels(int imageMaxPixels) {
		this.imageMaxPixels = imageMaxPixels;
	}

	public void setKennzeichen(String kennzeichen) {
		this.kennzeichen = kennzeichen;
		formattedData.put("kennzeichen", kennzeichen);
	}

	/**
	 * Mirrored as decimal text, so 42 becomes "42". The int field stays 0 until first set.
	 */
	public void setLkwId(int lkwId) {
		this.lkwId = lkwId;
		formattedData.put("lkwId", "" + lkwId);
	}

	/**
	 * This initial true never survives, because the constructor body assigns the field after all
	 * field initializers have run.
	 */
	private boolean loadPreviewPdfInBackground = true;

	public void setLoadPreviewPdfInBackground(boolean loadPreviewPdfInBackground) {
		this.loadPreviewPdfInBackground = loadPreviewPdfInBackground;
	}

	public void setLogFormChangesSendInterval(long logFormChangesSendInterval) {
		this.logFormChangesSendInterval = logFormChangesSendInterval;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public void setMaxAge401(int maxAge401) {
		this.maxAge401 = maxAge401;
	}

	public void setMaxAge500(int maxAge500) {
		this.maxAge500 = maxAge500;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNewVersionAvailable(boolean newVersionAvailable) {
		this.newVersionAvailable = newVersionAvailable;
	}

	public void setNutzlastAnhaenger(String nutzlastAnhaenger) {
		this.nutzlastAnhaenger = nutzlastAnhaenger;
	}

	public void setNutzlastLkw(String nutzlastLkw) {
		this.nutzlastLkw = nutzlastLkw;
	}

	public void setOrderAllowStatusUndo(boolean orderAllowStatusUndo) {
		this.orderAllowStatusUndo = orderAllowStatusUndo;
	}

	public void setOrderCanUndoTerminalState(boolean orderCanUndoTerminalState) {
		this.orderCanUndoTerminalState = orderCanUndoTerminalState;
	}

	public void setOrderDeleteMaxAge(Date orderDeleteMaxAge) {
		this.orderDeleteMaxAge = orderDeleteMaxAge;
	}

	public void setOrderDeleteOnTerminalState(boolean orderDeleteOnTerminalState) {
		this.orderDeleteOnTerminalState = orderDeleteOnTerminalState;
	}

	public void setOrderDetailsRequiresPin(boolean orderDetailsRequiresPin) {
		this.orderDetailsRequiresPin = orderDetailsRequiresPin;
	}

	public void setOrderDetailsShowReportButton(boolean orderDetailsShowReportButton) {
		this.orderDetailsShowReportButton = orderDetailsShowReportButton;
	}

	public void setOrderRestrictUndoSteps(int orderRestrictUndoSteps) {
		this.orderRestrictUndoSteps = orderRestrictUndoSteps;
	}

	public void setPinMaxRetries(int pinMaxRetries) {
		this.pinMaxRetries = pinMaxRetries;
	}

	public void setPinTimeout(int pinTimeout) {
		this.pinTimeout = pinTimeout;
	}

	public void setReminderStartDelay(long reminderStartDelay) {
		this.reminderStartDelay = reminderStartDelay;
	}

	public void setReminderStartsImmediately(boolean reminderStartsImmediately) {
		this.reminderStartsImmediately = reminderStartsImmediately;
	}

	public void setReminderStupidInterval(boolean reminderStupidInterval) {
		this.reminderStupidInterval = reminderStupidInterval;
	}

	public void setRestrictToFirstOrder(boolean restrictToFirstOrder) {
		this.restrictToFirstOrder = restrictToFirstOrder;
	}

	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}

	public void setSendAppSettings(boolean sendAppSettings) {
		this.sendAppSettings = sendAppSettings;
	}

	public void setSendAppSettingsInterval(long sendAppSettingsInterval) {
		this.sendAppSettingsInterval = sendAppSettingsInterval;
	}

	public void setShowDispoMap(boolean showDispoMap) {
		this.showDispoMap = showDispoMap;
	}

	public void setShowGarageButton(boolean showGarageButton) {
		this.showGarageButton = showGarageButton;
	}

	public void setShowGrenzuebergangWarnung(boolean showGrenzuebergangWarnung) {
		this.showGrenzuebergangWarnung = showGrenzuebergangWarnung;
	}

	public void setShowPTVDeviceIdButton(boolean showPTVDeviceIdButton) {
		this.showPTVDeviceIdButton = showPTVDeviceIdButton;
	}

	public void setShowPdfPreviewButton(boolean showPdfPreviewButton) {
		this.showPdfPreviewButton = showPdfPreviewButton;
	}

	public void setShowStatusHistory(boolean showStatusHistory) {
		this.showStatusHistory = showStatusHistory;
	}

	public void setShowStellplatzInTourOverview(boolean showStellplatzInTourOverview) {
		this.showStellplatzInTourOverview = showStellplatzInTourOverview;
	}

	public void setShowVinInTourOverview(boolean showVinInTourOverview) {
		this.showVinInTourOverview = showVinInTourOverview;
	}

	public void setSoundRepeat(int soundRepeat) {
		this.soundRepeat = soundRepeat;
	}

	public void setStateChangeReminderInterval(int stateChangeReminderInterval) {
		this.stateChangeReminderInterval = stateChangeReminderInterval;
	}

	public void setSyncFormUploadProgress(boolean syncFormUploadProgress) {
		this.syncFormUploadProgress = syncFormUploadProgress;
	}

	/**
	 * Stores the list as given, even null. The running flag is cleared before onTourDatesLoaded is
	 * called, so a listener that calls reloadTourDates from inside that callback starts a fresh
	 * request instead of being ignored. With a null list the listener receives null, while
	 * getTourDates returns an empty list.
	 */
	public void setTourDates(List<CargoDateModel> legList) {
		this.tourDates = legList;

		setTourDatesRequestRunning(false);

		if (tourDatesLoadListener != null) {
			tourDatesLoadListener.onTourDatesLoaded(this.tourDates);
		}
	}

	public void setTourDatesLoadListener(TourDatesListener tourDatesLoadListener) {
		this.tourDatesLoadListener = tourDatesLoadListener;
	}

	/**
	 * A null value is stored as well, and hasUrl then reports false for that type.
	 */
	public void setUrl(URL_TYPE url_type, String value) {
		this.urls.put(url_type, value);
	}

	private String url_logo;

	public String getUrl_logo() {
		return url_logo;
	}

	public void setUrl_logo(String url_logo) {
		this.url_logo = url_logo;
	}

	/**
	 * Mirrored under "formattedVertragspartner" rather than the field name, so getValue serves the
	 * map value only for that name. A lookup of "vertragspartner" goes the reflective way.
	 */
	public void setVertragspartner(String vertragspartner) {
		this.vertragspartner = vertragspartner;
		formattedData.put("formattedVertragspartner", vertragspartner);
	}

	/**
	 * Mirrored into formattedData under its own field name for getValue.
	 */
	public void setZugnummer(String zugnummer) {
		this.zugnummer = zugnummer;
		formattedData.put("zugnummer", zugnummer);
	}

}
