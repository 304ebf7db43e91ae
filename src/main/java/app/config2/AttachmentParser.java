package app.config2;

import app.json.JsonMapper;

import com.bosch.app.cosa.model.Attachment;

public class AttachmentParser extends JsonModelParser {

    public AttachmentParser(String json) {
        super(json);
    }

    @Override
    public Attachment[] parse() {
        final JsonMapper mapper = new JsonMapper();
        // Binding is left entirely to the mapper, and a fresh mapper is made on each call.
        return mapper.createMapper().fromJson(json, Attachment[].class);
    }
}
