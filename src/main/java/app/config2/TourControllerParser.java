/*
 * Deserializes the JSON text into one tour controller with Gson, using the controller's own
 * deserializer, without the org.json helpers.
 */
package app.config2;

import com.bosch.app.cosa.controller.TourController;

import com.google.gson.GsonBuilder;

public class TourControllerParser extends JsonModelParser {

    public TourControllerParser( String json ) {

        super( json );
    }

    @Override
    public TourController parse() {

        return new GsonBuilder()
                .registerTypeAdapter( TourController.class, new TourController.TourControllerDeserializer() )
                .create()
                .fromJson( json, TourController.class );
    }
}
