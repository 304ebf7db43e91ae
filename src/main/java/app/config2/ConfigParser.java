/*
 * Builds a ConfigModel from one JSON object. Appearance settings such as name, logo, colors and
 * shadow come from its nested "ui" object, and four URLs come from the top level. The model is
 * both returned and kept in the config field, so each parse call replaces the stored one.
 */
package app.config2;

import com.bosch.app.cosa.model.ConfigModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser extends JsonModelParser {
    private ConfigModel config;

    public ConfigParser(String json) {
        super(json);
    }

    @Override
    public ConfigModel parse() throws JSONException {
        JSONObject obj = new JSONObject(json);
        ConfigModel config = new ConfigModel();
        JSONObject ui = obj.getJSONObject("ui");
        if (ui != null) {
            config.setName(readString(ui, "name"));
            config.setLogo(readString(ui, "logo"));
            config.setImpressum(readString(ui, "impressum"));
            config.setBackgroundImage(readString(ui, "backgroundImage"));
            config.setBackgroundColor(readString(ui, "backgroundColor"));
            config.setTextColor(readString(ui, "textColor"));
            config.setShadowColor(readString(ui, "shadowColor"));
            config.setShadowOffset(readString(ui, "shadowOffset"));
            config.setAccentColor(readString(ui, "accentColor"));
            config.setListColor(readString(ui, "listColor"));
        }
        // The JSON keys differ from the setter names: "parametersUrl" feeds setParmeterUrl and
        // "privacyUrl" feeds setPrivacyPolicyUrl.
        config.setParmeterUrl(readString(obj, "parametersUrl"));
        config.setRegistrationUrl(readString(obj, "registrationUrl"));
        config.setRescueUrl(readString(obj, "rescueUrl"));
        config.setPrivacyPolicyUrl(readString(obj, "privacyUrl"));
        this.config = config;
        return this.config;
    }
}
