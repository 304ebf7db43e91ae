/*
 * Turns order JSON from the server into OrderModel objects and writes part of an order back to
 * JSON. parse accepts either an object holding an orders array or a bare array, and hands each
 * element to parseOrderObject. parseOrderObject fills flat fields itself and hands nested blocks
 * to the private helpers for locations, property sections, notes, door-opening data and the axaMax
 * block. Parsing has side effects: it reads parameters and the status dialog from AppSession,
 * registers reminders with the background service, and starts form image downloads. toJsonString
 * and phoneToJson go the other way, building JSON from model getters.
 */
package app.config2;

import android.util.Log;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.AnhaengerModel;
import com.bosch.app.cosa.model.FahrzeugModel;
import com.bosch.app.cosa.model.FormularUpload;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.Properties;
import com.bosch.app.cosa.model.PropertySection;
import com.bosch.app.cosa.model.ReminderModel;
import com.bosch.app.cosa.model.StatusModel;
import com.bosch.app.cosa.model.TelefonModel;
import com.bosch.app.cosa.model.TueroeffnungModel;
import com.bosch.app.cosa.model.axa.Axa;
import com.bosch.app.cosa.model.axa.DealerGarageModel;
import com.bosch.app.cosa.model.axa.UnknownModel;
import com.bosch.app.cosa.model.axa.VehicleDestinationModel;

import app.forms.AttachmentCache;
import app.forms.FormImageCache;
import app.forms.OrderService;
import app.forms.StatusChangeDialog;
import app.model.ClientCredentials;
import app.session.AppSession;
import app.util.DateUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderJsonMapper extends JsonModelParser {
	/**
	 * Holds the array built by the most recent parse call and is replaced on each call; stays null
	 * until parse runs.
	 */
	private OrderModel[] orders = null;

	/**
	 * The string is handed to the superclass; parse reads it back through the inherited json
	 * field, so a mapper is tied to one input string. parseOrderString and parseOrderObject take
	 * their own input instead.
	 */
	public OrderJsonMapper(String json) {
		super(json);
	}

	/**
	 * Builds one OrtModel from an address-style object with id, name, phone, street, zip, city,
	 * country and lat/lon keys. The text comes from description when that key exists, and from
	 * location_info only when description is absent. If neither key exists, the text is left as a
	 * new OrtModel has it.
	 */
	private OrtModel parseLocation(JSONObject ja) {
		OrtModel item = new OrtModel();
		item.setHaltepunktId(getString(ja, "id"));
		item.setFirstName(getString(ja, "first_name"));
		item.setLastName(getString(ja, "last_name"));
		item.setTel(getString(ja, "phone"));
		item.setStadt(getString(ja, "city"));
		item.setStrasse(getString(ja, "street"));
		item.setPlz(getString(ja, "zip_code"));
		item.setLand(getString(ja, "country"));
		item.setLatitude(getDouble(ja, "lat"));
		item.setLongitude(getDouble(ja, "lon"));

		if(ja.has("description")) {
			item.setText(getString(ja, "description"));
		} else if(ja.has("location_info")) {
			item.setText(getString(ja, "location_info"));
		}
		return item;
	}

	/**
	 * The address key is required here: getJSONObject throws JSONException when it is missing.
	 * parseAxa does not catch that, so the exception ends the whole order's parse.
	 */
	private DealerGarageModel parseDealerGarage(JSONObject ja) throws JSONException {
		DealerGarageModel item = new DealerGarageModel();
		item.setId(getString(ja, "id"));
		item.setAddress(parseLocation(ja.getJSONObject("address")));
		return item;
	}

	/**
	 * Fills the passed-in model in place rather than returning a new one. Each of the three keys
	 * is optional and checked with has, so absent keys leave that part unset. The unknown object
	 * is read without a has check on its inner keys.
	 */
	private void applyVehicleDestination(JSONObject ja, VehicleDestinationModel item) throws JSONException {
		if(ja.has("selectedGarageId")) {
			item.setSelectedGarageId(getString(ja, "selectedGarageId"));
		}
		if(ja.has("address")) {
			item.setAddress(parseLocation(ja.getJSONObject("address")));
		}
		if(ja.has("unknown")) {
			UnknownModel um = new UnknownModel();
			JSONObject jo = ja.getJSONObject("unknown");
			um.setExplanation(getString(jo, "explanation"));
			um.setExplanationFreeText(getString(jo, "explanationFreeText"));
			item.setUnknown(um);
		}
	}

	/**
	 * Collects every garage entry in order, then always attaches a VehicleDestinationModel, even
	 * when vehicleDestination is absent. In that case the model is empty.
	 */
	private Axa parseAxa(JSONObject ja) throws JSONException {
		Axa item = new Axa();

		if(ja.has("garages")) {
			JSONArray jar = ja.getJSONArray("garages");
			for(int i = 0; i < jar.length(); i++) {
				item.addDealerModel(parseDealerGarage(jar.getJSONObject(i)));
			}
		}
		VehicleDestinationModel vdm = new VehicleDestinationModel();
		if(ja.has("vehicleDestination")) {
			// A JSONException here is swallowed, so vdm keeps whatever applyVehicleDestination had
			// set before the failure and is still attached. For example, if selectedGarageId is
			// read but address is not an object, vdm carries only the garage id.
			try {
				applyVehicleDestination(ja.getJSONObject("vehicleDestination"), vdm);
			} catch(JSONException e) {

			}
		}
		item.setVehicleDestinationModel(vdm);
		return item;
	}

	/**
	 * Each note is read inside its own try, so one malformed entry is logged and skipped while the
	 * rest are still added in array order.
	 */
	private void addNotes(OrderModel item, JSONArray ja) {
		for(int i = 0; i < ja.length(); i++) {
			try {
				JSONObject jo = ja.getJSONObject(i);
				item.addNotiz(getString(jo, "ersteller"), getString(jo, "erstellt_am"), getString(jo, "notiz"));
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one named Properties group from an array of sections, where each section has a title
	 * under t and key/value pairs under f. Failures are caught per section, so a bad section is
	 * dropped and the others survive.
	 */
	private Properties parseProperties(JSONArray ja, String name) {
		Properties properties = new Properties();
		properties.setName(name);
		JSONArray innerJa;
		PropertySection section;
		for(int i = 0; i < ja.length(); i++) {
			try {
				JSONObject jo = ja.getJSONObject(i);
				if(jo != null) {
					section = new PropertySection();
					section.setTitle(getString(jo, "t"));

					// getJSONArray throws when f is missing, so control jumps to the catch and
					// addSection is never reached. For example, with three sections where the
					// second lacks f, the result holds sections one and three.
					innerJa = jo.getJSONArray("f");
					if(innerJa != null) {
						for(int j = 0; j < innerJa.length(); j++) {
							JSONObject innerJo = innerJa.getJSONObject(j);
							if(innerJo != null) {
								section.addKeyValue(getString(innerJo, "k"), getString(innerJo, "v"));
							}
						}
					}
					properties.addSection(section);
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		return properties;
	}

	/**
	 * show_billing_address defaults to true when the flag cannot be read.
	 */
	private TueroeffnungModel parseTueroeffnung(JSONObject ja) {
		TueroeffnungModel item = new TueroeffnungModel();
		item.setDifficulty(getString(ja, "difficulty"));
		item.setFacitlityStyle(getString(ja, "facility_style"));
		item.setDamageDescription(getString(ja, "damage_description"));
		item.setDamageCluster(getString(ja, "damage_cluster"));
		item.setShowBillingAddress(getBooleanOrDefault(ja, "show_billing_address", true));
		// Starts from an empty OrtModel, so the door-opening model always ends up with a non-null
		// billing address. That address is empty when billing_address is absent or fails to parse.
		OrtModel billingAddress = new OrtModel();
		if(ja.has("billing_address")) {
			try {
				billingAddress = parseLocation(ja.getJSONObject("billing_address"));
				item.setBillingAddress(billingAddress);
			} catch(JSONException e) {

				e.printStackTrace();
			}
		}
		item.setBillingAddress(billingAddress);
		return item;
	}

	/**
	 * Worked cases. Input {"orders":[...],"jsonHash":...} reads the array and then sets the
	 * selected order id from jsonHash. Input [...] makes the JSONObject constructor throw, so json
	 * stays null, the fallback parses the array, and no id is set. An object without an orders key
	 * sets json, then fails getJSONArray, and the fallback JSONArray parse throws out of this
	 * method.
	 */
	@Override
	public OrderModel[] parse() throws JSONException {
		JSONObject json = null;
		JSONArray ja;

		try {
			json = new JSONObject(this.json);
			ja = json.getJSONArray("orders");
		} catch(JSONException e) {
			// the input may be a plain JSONArray; then there is no hash to read
			ja = new JSONArray(this.json);
		}

		orders = new OrderModel[ja.length()];
		for(int i = 0; i < ja.length(); i++) {
			OrderModel item = this.parseOrderObject(ja.getJSONObject(i));
			orders[i] = item;
		}

		// The hash is read only when parsing started from an object and an order service exists in
		// the session.
		OrderService orderService = AppSession.getInstance().getOrderService();
		if(orderService != null && json != null) {
			orderService.setSelectedOrderId(getString(json, "jsonHash"));
		}

		return orders;
	}

	/**
	 * Parses a single order object; unlike parse, it neither touches the orders field nor sets the
	 * selected order id.
	 */
	public OrderModel parseOrderString(String jsonString) throws JSONException {
		JSONObject json = new JSONObject(jsonString);
		return this.parseOrderObject(json);
	}

	/**
	 * Maps one order object onto a fresh OrderModel. Most keys go straight to setters through the
	 * inherited getters. The two locations, the vehicle and the trailer are assembled from flat
	 * prefixed keys rather than nested objects. Optional arrays and objects are guarded with has.
	 * The getJSONArray call for tels is not guarded, so tels must be present.
	 */
	public OrderModel parseOrderObject(JSONObject json) throws JSONException {
		FahrzeugModel fahrzeug;
		AnhaengerModel anhaengerModel;
		OrderModel item = new OrderModel();
		item.setA_id(getString(json, "a_id"));
		item.setAuftragsnummer(getString(json, "auftragsnummer"));
		item.setBemerkung(getString(json, "bemerkung"));
		item.setBemerkungHtml(getString(json, "bemerkung_html"));
		item.setTa_id(getString(json, "ta_id"));
		item.setStatus_id(getInt(json, "AS_auftragsstatus_id"));

		item.setFiliale(getString(json, "filiale"));
		item.setLnart(getString(json, "lnart"));
		item.setAdac(getBoolean(json, "is_adac"));
		item.setMandant(getString(json, "mandant"));
		item.setFahrerKennzeichen(getString(json, "da_fahrer_knz"));
		item.setHalter_knz(getString(json, "halter_knz"));
		item.setHalter_name(getString(json, "halter_name"));
		item.setFirma(getString(json, "firma"));
		item.setFahrer_name(getString(json, "fahrer_name"));

		item.setFilialNummer(getString(json, "filial_nummer"));
		item.setToolbarColor(getString(json, "highlightColor"));
		item.setHighlightString(getString(json, "highlightString"));
		item.setRadiusWidthAroundEinsatzort(getInt(json, "defaultRateRadius"));
		item.setRadiusNaechstGeeigneteWerkstattKm(
				getDoubleOrDefault(json, "radius_naechst_geeignete_werkstatt_km", Double.NaN));
		item.setFestpreisgebietMax(getString(json, "festpreisgebiet_max"));
		item.setHatAuslieferprognose(getBoolean(json, "hat_auslieferprognose"));
		item.setEta(getString(json, "ETA"));

		// The deployment location is built from the flat einsatzort_ keys, and the destination
		// below from the matching zielort_ keys.
		OrtModel einsatzOrt = new OrtModel();
		einsatzOrt.setText(getString(json, "einsatzort_text"));
		einsatzOrt.setStrasse(getString(json, "einsatzort_strasse"));
		einsatzOrt.setPlz(getString(json, "einsatzort_plz"));
		einsatzOrt.setStadt(getString(json, "einsatzort_stadt"));
		einsatzOrt.setLand(getString(json, "einsatzort_land"));
		einsatzOrt.setLongitude(getDouble(json, "einsatzort_lon"));
		einsatzOrt.setLatitude(getDouble(json, "einsatzort_lat"));
		einsatzOrt.setNavigonUrl(getString(json, "einsatzort_navigon_url"));
		einsatzOrt.setSituationstext(getString(json, "situation_einsatzort"));
		item.setEinsatzOrt(einsatzOrt);

		OrtModel zielOrt = new OrtModel();
		zielOrt.setText(getString(json, "zielort_text"));
		zielOrt.setStrasse(getString(json, "zielort_strasse"));
		zielOrt.setPlz(getString(json, "zielort_plz"));
		zielOrt.setStadt(getString(json, "zielort_stadt"));
		zielOrt.setLand(getString(json, "zielort_land"));
		zielOrt.setLongitude(getDouble(json, "zielort_lon"));
		zielOrt.setLatitude(getDouble(json, "zielort_lat"));
		zielOrt.setNavigonUrl(getString(json, "zielort_navigon_url"));
		zielOrt.setSituationstext(getString(json, "situation_zielort"));
		item.setZielOrt(zielOrt);

		item.setAuftragsart(getString(json, "auftragsart"));
		item.setKd_tel(getString(json, "kd_tel"));
		item.setHavarist(getString(json, "havarist"));
		item.setMitgliedsnummer(getString(json, "mitgliedsnummer"));
		item.setClub(getString(json, "club"));
		item.setAuftraggeber(getString(json, "auftraggeber"));
		item.setHavaristFirma(getString(json, "havarist_firma"));
		item.setHavaristVorname(getString(json, "havarist_vorname"));
		item.setHavaristNachname(getString(json, "havarist_nachname"));
		item.setHavaristStrasse(getString(json, "havarist_strasse"));
		item.setHavaristHausnummer(getString(json, "havarist_hausnummer"));
		item.setHavaristPlz(getString(json, "havarist_plz"));
		item.setHavarist_stadt(getString(json, "havarist_stadt"));
		item.setAbs_auftragsarten_id(getString(json, "abs_auftragsarten_id"));
		item.setOrderType(getString(json, "order_type"));

		item.setAnnahme(getString(json, "annahme"));
		item.setKundenart(getString(json, "kundenart"));

		fahrzeug = new FahrzeugModel();
		fahrzeug.setHersteller(getString(json, "hersteller"));
		fahrzeug.setModell(getString(json, "modell"));
		fahrzeug.setKennzeichen(getString(json, "kennzeichen"));
		fahrzeug.setFahrgestellnummer(getString(json, "fahrgestellnummer"));
		fahrzeug.setZgg(getString(json, "zgg"));
		fahrzeug.setFarbe(getString(json, "farbe"));
		fahrzeug.setZulassungsdatum(getString(json, "zulassungsdatum"));
		fahrzeug.setRollfaehig(getString(json, "rollfaehig"));
		fahrzeug.setGewicht(getString(json, "gewicht"));
		fahrzeug.setMasse(getString(json, "masse"));
		fahrzeug.setKfzart(getString(json, "kfzart"));
		fahrzeug.setKfztoenung(getString(json, "kfztoenung"));
		fahrzeug.setAnzahlPersonen(getString(json, "anzahl_personen"));
		fahrzeug.setSchadensursache(getString(json, "schaden_text"));
		fahrzeug.setHoehe(getString(json, "kfz_hoehe"));
		fahrzeug.setBreite(getString(json, "kfz_breite"));
		fahrzeug.setLaenge(getString(json, "kfz_laenge"));
		fahrzeug.setAutomatik(getString(json, "kfz_automatik"));
		fahrzeug.setSonderausstattung(getString(json, "kfz_sonderausstattung"));
		item.setFahrzeug(fahrzeug);

		// Trailer dimensions and weight are read as doubles, while the vehicle's matching fields
		// above are kept as strings.
		anhaengerModel = new AnhaengerModel();
		anhaengerModel.setTyp(getString(json, "anhtyp"));
		anhaengerModel.setBaujahr(getString(json, "anhbaujahr"));
		anhaengerModel.setGewicht(getDouble(json, "anhgewicht"));
		anhaengerModel.setMasse(getString(json, "anhmasse"));
		anhaengerModel.setRollfaehig(getBoolean(json, "anh_rollfaehig"));
		anhaengerModel.setArt(getString(json, "anhart"));
		anhaengerModel.setBreite(getDouble(json, "anhbreite"));
		anhaengerModel.setHersteller(getString(json, "anhherst"));
		anhaengerModel.setHoehe(getDouble(json, "anhhoehe"));
		anhaengerModel.setKennzeichen(getString(json, "anhknz"));
		anhaengerModel.setLaenge(getDouble(json, "anhlaenge"));
		item.setAnhaengerModel(anhaengerModel);

		item.setDisponent(getString(json, "disponent"));
		item.setDispo_tel(getString(json, "dispo_tel"));
		item.setDatum(getString(json, "datum"));
		item.setSelbstzahler(getBoolean(json, "selbstzahler"));
		item.setSWAFolgeauftrag(getBoolean(json, "swa_folgeauftrag"));
		item.setErsterAppStatusWechsel(getString(json, "ersterAppStatusWechsel"));

		item.setZweitschleppen(getBoolean(json, "isZweitschleppen"));
		item.setFahrrad(getBoolean(json, "is_fahrrad"));

		// The undo restriction falls back to 0 when no parameters are loaded. The same value is
		// passed with every history entry below.
		ParameterModel parameters = AppSession.getInstance().getParameters();
		int restrictUndoSteps = 0;
		if(parameters != null) {
			restrictUndoSteps = parameters.getOrderRestrictUndoSteps();
		}

		// list of status IDs the order has passed through
		if(json.has("orderStatusHistory")) {
			JSONArray sh = json.getJSONArray("orderStatusHistory");
			for(int i = 0; i < sh.length(); i++) {
				item.addStatusHistory(sh.getInt(i), restrictUndoSteps);
			}
		}

		// list of status IDs and whether each status change can be undone
		StatusChangeDialog scd = AppSession.getInstance().getStatusChangeDialog();
		// Each log entry keeps its id, undo flag and timestamp, converted to a Date through
		// DateUtils.parseIsoMillis. A StatusModel is attached only when the session has a dialog
		// and that dialog knows the id; otherwise the entry is added without one.
		if(json.has("orderStatusLog")) {
			JSONArray ja = json.getJSONArray("orderStatusLog");
			JSONObject jo;
			for(int i = 0; i < ja.length(); i++) {
				jo = ja.getJSONObject(i);
				int statusId = getInt(jo, "id");
				boolean isUndoable = getBoolean(jo, "isUndoable");
				String timeString = getString(jo, "timestamp");
				AbstractOrderModel.OrderStatusLog orderStatusLog =
						new AbstractOrderModel.OrderStatusLog(statusId, isUndoable, new Date(DateUtils.parseIsoMillis(timeString)));

				if(scd != null) {
					StatusModel m = scd.getStatusById(statusId);
					if(m != null) {
						orderStatusLog.setStatusModel(m);
					}
				}

				item.addStatusLog(orderStatusLog);
			}
		}

		// forms which have already been uploaded
		if(json.has("orderUploadedForms")) {
			JSONArray ja = json.getJSONArray("orderUploadedForms");
			// The array is turned back into a string because UploadedFormParser works from JSON
			// text.
			UploadedFormParser uploadedFormParser = new UploadedFormParser(ja.toString());
			item.setUploadedForms(uploadedFormParser.parse());
			FormularUpload formularUpload;
			// Runs after setUploadedForms and reads the map back through the getter, marking each
			// uploaded form as sent by its identifier and upload time.
			for(Map.Entry<Integer, FormularUpload> entry : item.getUploadedForms().entrySet()) {
				formularUpload = entry.getValue();
				item.setSentForm(formularUpload.getIdentifier(), formularUpload.getUploadedAt());
			}
		}

		// attachments of this order
		if(json.has("orderAttachments")) {
			JSONArray ja = json.getJSONArray("orderAttachments");
			// The attachment list is stamped with the current time at parse, not with any time
			// from the input.
			item.setAttachments(AttachmentCache.getInstance().listAttachments(ja.toString()),
					System.currentTimeMillis());
		}

		// form images of this order
		if(json.has("formImages")) {
			JSONArray ja = json.getJSONArray("formImages");
			FormImageParser imageParser = new FormImageParser(ja.toString());

			// The image models must be set before downloadOrderImages, which receives the order
			// itself. Downloads are started every time an order containing formImages is parsed.
			item.setFormImageModels(new LinkedList<>(Arrays.asList(imageParser.parse())));

			FormImageCache cache = new FormImageCache(MainActivity.getInstance());
			cache.downloadOrderImages(item);
		}

		JSONObject jt;
		TelefonModel newTel;
		// getJSONArray throws JSONException when tels is absent, so the null check never fires
		// with this library. A missing tels key aborts the order's parse.
		JSONArray tels = json.getJSONArray("tels");
		if(tels != null) {
			for(int j = 0; j < tels.length(); ++j) {
				newTel = new TelefonModel();
				jt = tels.getJSONObject(j);
				newTel.setName(getString(jt, "name"));
				newTel.setRole(getString(jt, "role"));
				newTel.setPhone(getString(jt, "phone"));
				// Every phone read from the order JSON is flagged with setOrderNumber(true).
				newTel.setOrderNumber(true);
				item.addTelefonModel(newTel);
			}
		}

		JSONArray tags = null;
		JSONObject tag;
		ClientCredentials orderTag;
		if(json.has("tags")) {
			tags = json.getJSONArray("tags");
			if(tags != null) {
				for(int j = 0; j < tags.length(); ++j) {
					orderTag = new ClientCredentials();
					tag = tags.getJSONObject(j);

					// The tag's text, bg, fg and hint values are stored in the client id, refresh
					// token, access token and client secret fields of ClientCredentials.
					orderTag.setClientId(getString(tag, "text"));
					orderTag.setRefreshToken(getString(tag, "bg"));
					orderTag.setAccessToken(getString(tag, "fg"));
					orderTag.setClientSecret(getString(tag, "hint"));
					item.addTag(orderTag);
				}
			}
		}
		// an explicit priority level wins over the plain priority flag
		int priorityLevel = getInt(json, "priorityLevel");
		// Examples: priorityLevel 3 gives level 3. Level 0 with priority true gives level 1. Level
		// 0 with priority false leaves the level untouched.
		if(priorityLevel > 0) {
			item.setPriorityLevel(priorityLevel);
		} else if(getBoolean(json, "priority")) {
			item.setPriorityLevel(1);
		}

		item.setTermin(getString(json, "termin"));
		item.setOdb2code(getString(json, "odb2code"));
		item.setFreigabe300DM(getBoolean(json, "freigabe_300dm"));
		item.setSchadensursache(getString(json, "schadenursache"));

		item.setVpNummer(getString(json, "vp_nummer"));
		item.setKundenAuftragsnummer(getString(json, "kunden_auftragsnummer"));
		item.setZusatz(getString(json, "Zusatz"));
		item.setTarifkm(getString(json, "tarifkm"));
		item.setAnzPersonen(getString(json, "anz_personen"));
		item.setTerminAuftragKnz(getString(json, "termin_auftrag_knz"));
		item.setPannenOrtErg(getString(json, "pannenort_erg"));

		item.setSchleppzielOrtsteil(getString(json, "schleppziel_ortsteil"));

		// The flag is taken from the JSON when readable. Otherwise it defaults to true unless
		// AppSession.productName equals the literal compared here.
		item.setUseEuLicensePlate(getBooleanOrDefault(json, "use_eu_license_plate", !"PORTA".equals(AppSession.productName)));

		if(json.has("alarmingProperties")) {
			// Alarming sections go into a Properties group named Alarmierung. Auxiliary sections
			// further down get their own group named Auxiliary.
			item.addProperties(parseProperties(json.getJSONArray("alarmingProperties"), "Alarmierung"));
		}

		if(json.has("notizen")) {
			addNotes(item, json.getJSONArray("notizen"));
		}

		if(json.has("properties")) {
			JSONObject jox;
			// Plain key/value properties are added one by one. Unlike parseProperties, this loop
			// has no per-entry catch, so a non-object entry throws out of the method.
			JSONArray propJa = json.getJSONArray("properties");
			for(int i = 0; i < propJa.length(); i++) {
				jox = propJa.getJSONObject(i);
				item.addProperty(getString(jox, "k"), getString(jox, "v"));
			}
		}

		if(json.has("auxiliaryProperties")) {
			JSONArray ja = json.getJSONArray("auxiliaryProperties");
			item.addProperties(parseProperties(ja, "Auxiliary"));
		}

		if(json.has("reminders")) {
			JSONObject jox;
			ReminderModel rem;
			JSONArray propJa = json.getJSONArray("reminders");
			for(int i = 0; i < propJa.length(); i++) {
				jox = propJa.getJSONObject(i);
				if(jox != null) {
					rem = new ReminderModel(false);
					// Each reminder is tied back to this order and its ta_id. It is registered
					// with the background service as part of parsing, so parsing the same order
					// again registers it again.
					rem.setRemindAtTime(DateUtils.parseIsoMillis(getString(jox, "timestamp")));
					rem.setId(getString(jox, "id"));
					rem.setStatus_id(getInt(jox, "status_id"));
					// interval is given in seconds
					rem.setInterval(getLong(jox, "interval") * 1000L);
					rem.setMessage(getString(jox, "text"));
					rem.setReferObject(item);
					rem.setTaId(item.getTa_id());

					AppSession.getInstance().getBackgroundService().addReminder(rem);
				}
			}
		}

		// tueroeffnung data
		if(getBoolean(json, "is_tueroeffnung")) {
			if(json.has("tueroeffnung")) {
				item.setTueroeffnungModel(parseTueroeffnung(json.getJSONObject("tueroeffnung")));
			}
			item.setTueroeffnung(getBoolean(json, "is_tueroeffnung"));
		}
		// AXA model
		if(json.has("axaMax")) {
			// getJSONObject throws if axaMax is present but not an object, and that exception is
			// not caught here.
			item.setAxa(parseAxa(json.getJSONObject("axaMax")));
		}
		return item;
	}

	/**
	 * Writes a fixed subset of the order: ids, remark, priority, the two locations, vehicle
	 * basics, phones and door-opening data. The priority key carries the numeric level. A
	 * JSONException is logged and yields an empty string instead of partial JSON.
	 */
	public String toJsonString(OrderModel order) {
		JSONObject json = new JSONObject();
		try {
			json.put("a_id", order.getA_id());
			json.put("auftragsnummer", order.getAuftragsnummer());
			json.put("bemerkung", order.getBemerkung());
			json.put("priority", order.getPriorityLevel());
			json.put("ta_id", order.getTa_id());

			// The status id is written only when a current status exists, so the key is omitted
			// otherwise.
			if(order.getCurrentStatus() != null) {
				json.put("AS_auftragsstatus_id", order.getCurrentStatus().getId());
			}

			json.put("einsatzort_text", order.getEinsatzOrt().getText());
			json.put("einsatzort_strasse", order.getEinsatzOrt().getStrasse());
			json.put("einsatzort_plz", order.getEinsatzOrt().getPlz());
			json.put("einsatzort_stadt", order.getEinsatzOrt().getStadt());
			json.put("einsatzort_land", order.getEinsatzOrt().getLand());
			json.put("einsatzort_lat", order.getEinsatzOrt().getLatitude());
			json.put("einsatzort_lon", order.getEinsatzOrt().getLongitude());
			json.put("zielort_text", order.getZielOrt().getText());
			json.put("zielort_strasse", order.getZielOrt().getStrasse());
			json.put("zielort_plz", order.getZielOrt().getPlz());
			json.put("zielort_stadt", order.getZielOrt().getStadt());
			json.put("zielort_land", order.getZielOrt().getLand());
			json.put("zielort_lat", order.getZielOrt().getLatitude());
			json.put("zielort_lon", order.getZielOrt().getLongitude());
			json.put("zielort_tel", order.getZielOrt().getTel());
			json.put("auftragsart", order.getAuftragsart());

			json.put("havarist", order.getHavarist());
			json.put("mitgliedsnummer", order.getMitgliedsnummer());
			json.put("hersteller", order.getFahrzeug().getHersteller());
			json.put("modell", order.getFahrzeug().getModell());
			json.put("kennzeichen", order.getFahrzeug().getKennzeichen());
			json.put("fahrgestellnummer", order.getFahrzeug().getFahrgestellnummer());
			json.put("disponent", order.getDisponent());
			json.put("datum", order.getDatum());

			json.put("zgg", order.getFahrzeug().getZgg());
			json.put("odb2code", order.getOdb2code());

			// Telefonnummern
			JSONArray telsJa = new JSONArray();
			JSONObject tlJo;
			for(TelefonModel tm : order.getTelefonModels()) {
				tlJo = new JSONObject();
				tlJo.put("name", tm.getName());
				tlJo.put("phone", tm.getPhone());
				tlJo.put("role", tm.getRole());
				telsJa.put(tlJo);
			}
			json.put("tels", telsJa);

			// Tueroeffnung
			if(order.isTueroeffnung()) {
				json.put("is_tueroeffnung", true);
			}
			// Door-opening data is written only when the flag is set and the model exists. The
			// billing address fields use the same keys that parseLocation reads.
			if(order.isTueroeffnung() && order.getTueroeffnungModel() != null) {

				JSONObject tueroeffnungJo = new JSONObject();
				JSONObject billingJo = new JSONObject();

				OrtModel billingAddress = order.getTueroeffnungModel().getBillingAddress();

				billingJo.put("first_name", billingAddress.getFirstName());
				billingJo.put("last_name", billingAddress.getLastName());
				billingJo.put("street", billingAddress.getStrasse());
				billingJo.put("zip_code", billingAddress.getPlz());
				billingJo.put("city", billingAddress.getStadt());
				billingJo.put("country", billingAddress.getLand());
				billingJo.put("lat", billingAddress.getLatitude());
				billingJo.put("lon", billingAddress.getLongitude());

				tueroeffnungJo.put("billing_address", billingJo);
				tueroeffnungJo
						.put("damage_cluster", order.getTueroeffnungModel().getDamageCluster());
				tueroeffnungJo.put("damage_description",
						order.getTueroeffnungModel().getDamageDescription());
				tueroeffnungJo.put("difficulty", order.getTueroeffnungModel().getDifficulty());
				tueroeffnungJo.put("facility_style",
						order.getTueroeffnungModel().getFacitlityStyle());

				json.put("tueroeffnung", tueroeffnungJo);
			}

			return json.toString();
		} catch(JSONException e) {
			Log.e("cosa", e.toString());
		}
		return "";
	}

	/**
	 * Uses the same three keys as the tels entries in toJsonString. On JSONException it returns
	 * whatever was put before the failure.
	 */
	public JSONObject phoneToJson(TelefonModel tm) {
		JSONObject ja = new JSONObject();
		try {
			ja.put("name", tm.getName());
			ja.put("phone", tm.getPhone());
			ja.put("role", tm.getRole());
		} catch(JSONException e) {
			Log.e("cosa", e.toString());
		}
		return ja;
	}
}
