/*
 * Deserializes the held JSON text into an array of FormImageModel objects with a
 * default-configured Gson instance, without per-field mapping.
 */
package app.config2;

import com.google.gson.GsonBuilder;

import com.bosch.app.cosa.model.FormImageModel;

public class FormImageParser extends JsonModelParser {

    public FormImageParser(String json) {
        super(json);
    }

    @Override
    public FormImageModel[] parse() {
        final GsonBuilder mapper = new GsonBuilder();
        return mapper.create().fromJson(json, FormImageModel[].class);
    }
}
