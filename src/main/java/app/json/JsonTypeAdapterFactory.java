package app.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Fetch a new adapter for a specific type
 */
public interface JsonTypeAdapterFactory {

    /**
     * Creates a new JSON adapter for the specified type
     * @param fv Factory Reference in order to be able to refetch adapters for other types
     * @param type the type
     * @return JsonTypeAdapter
     */
    JsonTypeAdapter create(Gson fv, TypeToken<?> type);

}
