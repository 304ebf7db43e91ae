/*
 * Deserializes the held JSON text into an array of Attachment objects using a default Gson
 * instance, with no field-by-field mapping.
 */
package app.config2;

import com.google.gson.GsonBuilder;

import com.bosch.app.cosa.model.Attachment;

public class AttachmentParser extends JsonModelParser {

    public AttachmentParser(String json) {
        super(json);
    }

    @Override
    public Attachment[] parse() {
        final GsonBuilder mapper = new GsonBuilder();
        return mapper.create().fromJson(json, Attachment[].class);
    }
}
