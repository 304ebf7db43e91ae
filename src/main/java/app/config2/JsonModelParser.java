/*
 * Base class for the app's model parsers. It adds to JsonBaseParser a helper that reads one
 * condition object into a Condition.
 */
package app.config2;

import app.parser.JsonBaseParser;

import com.bosch.app.cosa.model.Condition;

import org.json.JSONObject;

public abstract class JsonModelParser extends JsonBaseParser {

    public JsonModelParser(String json) {
        super(json);
    }

    /**
     * Copies identifier, condition and hint from obj into a new Condition, storing the "value" key
     * as the expected value. Missing keys are handled by the readString helper.
     */
    protected Condition parseCondition(JSONObject obj) {
        Condition value = new Condition();
        String identifier = readString(obj, "identifier");
        if (identifier == null || identifier.length() == 0) {
            identifier = readString(obj, "identifier");
        }
        value.setIdentifier(identifier);
        value.setCondition(readString(obj, "condition"));
        value.setHint(readString(obj, "hint"));
        value.setExpectedValue(readString(obj, "value"));
        return value;
    }
}
