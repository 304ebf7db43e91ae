package app.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Reads a Number from a json input stream
 */
public interface NumberReader {

    /**
     * Reads a number value from a JSON input
     * @param reader the JSON input
     * @return number
     * @throws IOException if the input can't be read
     */
    Number readNumber(JsonReader reader) throws IOException;

}
