package app.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Read and write methods for a datatype
 */
public abstract class JsonTypeAdapter {

    /**
     * Reads the type
     * @param reader the JSON input
     * @return Object
     * @throws IOException in case of failed reads
     */
    public abstract Object read(JsonReader reader) throws IOException;

    /**
     * Writes the type
     * @param writer the JSON output
     * @param value the object to write
     * @throws IOException in case of failed writes
     */
    public abstract void write(JsonWriter writer, Object value) throws IOException;

    /**
     * Transform the object into a json model
     * @param value the object to write
     * @return Json Element
     */
    public final JsonElement toJson(Object value) {
        // The tree is built in memory, so write must emit exactly one complete value or get()
        // fails.
        try {
            JsonTreeWriter jsonWriter = new JsonTreeWriter();
            write(jsonWriter, value);
            return jsonWriter.get();
        } catch (IOException e) {
            // Rethrown unchecked so callers of toJson need no IOException handling.
            throw new JsonIOException(e);
        }
    }

    /**
     * Returns a null safe adapter wrapping the current adapter
     * @return JsonTypeAdapter
     */
    public final JsonTypeAdapter nullSafe() {
        return new JsonTypeAdapter() {
            @Override
            public Object read(JsonReader reader) throws IOException {
                // The null token is consumed here; otherwise the reader would still sit on it at
                // the next read.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                return JsonTypeAdapter.this.read(reader);
            }
            @Override
            public void write(JsonWriter writer, Object value) throws IOException {
                // The wrapped adapter never receives null on write and never sees a JSON null on
                // read.
                if (value == null) {
                    writer.nullValue();
                } else {
                    JsonTypeAdapter.this.write(writer, value);
                }
            }
        };
    }

}
