package app.config2;

import app.json.JsonMapper;

import com.bosch.app.cosa.model.FormImageModel;

public class FormImageParser extends JsonModelParser {

    public FormImageParser(String json) {
        super(json);
    }

    @Override
    public FormImageModel[] parse() {
        final JsonMapper mapper = new JsonMapper();
        // Binding is left entirely to the mapper, and a fresh mapper is made on each call.
        return mapper.createMapper().fromJson(json, FormImageModel[].class);
    }
}
