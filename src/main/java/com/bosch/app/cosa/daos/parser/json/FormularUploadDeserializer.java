/*
 * Turns a Gson JSON element into a FormularUpload by handing its JSON text to UploadedFormParser,
 * and rethrows any failure unchanged.
 */
package com.bosch.app.cosa.daos.parser.json;

import com.bosch.app.cosa.model.FormularUpload;

import app.config2.UploadedFormParser;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.json.JSONObject;

public final class FormularUploadDeserializer
        implements JsonDeserializer {

    @Override
    public FormularUpload deserialize(JsonElement jsonelement, Type type, JsonDeserializationContext jsondeserializationcontext)
    {
        try
        {
            // String.valueOf yields the element's JSON text, which org.json parses again, so input
            // that is not a JSON object fails here.
            return new UploadedFormParser("").parse(new JSONObject(String.valueOf(jsonelement)));
        }
        catch(Throwable thrown)
        {
            // sneakyThrow does the throwing itself; the throw keyword here only meets Java's rule
            // that every path must return or throw.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
