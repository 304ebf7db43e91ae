/*
 * Builds a RegistrationModel from a JSON string and returns it only when username, validity,
 * mandant and token are all present, the three strings are non-empty and validity is positive;
 * otherwise the result is null. The result is also kept for getRegistration.
 */
package app.config2;

import com.bosch.app.cosa.model.RegistrationModel;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationParser extends JsonModelParser {
    private RegistrationModel registration;

    public RegistrationParser(String paras) {
        super(paras);
    }

    public RegistrationModel getRegistration() {
        return registration;
    }

    @Override
    public RegistrationModel parse() throws JSONException {

        JSONObject jReg = new JSONObject(json);

        if (jReg.has("username")
                && jReg.has("validity")
                && jReg.has("mandant")
                && jReg.has("token")) {

            registration = new RegistrationModel();

            registration.setValidity(getString(jReg, "validity"));
            registration.setUsername(getString(jReg, "username"));
            registration.setToken(getString(jReg, "token"));
            registration.setMandant(getString(jReg, "mandant"));

            // Validity is handed to the model as a string but checked as a long, so a value of 0
            // or a negative number rejects the registration just like an empty string does.
            if (registration.getMandant().length() <= 0
                    || registration.getUsername().length() <= 0
                    || registration.getToken().length() <= 0
                    || registration.getValidity() <= 0L) {
                registration = null;
            }

        } else {
            registration = null;
        }
        return registration;
    }
}
