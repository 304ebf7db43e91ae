package app.config2;

import com.bosch.app.cosa.controller.TourController;

import app.json.JsonMapper;

public class TourControllerParser extends JsonModelParser {

    public TourControllerParser( String json ) {

        super( json );
    }

    /**
     * Mapping is left entirely to TourController's own deserializer. Unlike the other parsers,
     * this one declares no JSONException.
     */
    @Override
    public TourController parse() {

        return new JsonMapper()
                .registerDeserializer( TourController.class, new TourController.TourControllerDeserializer() )
                .build()
                .fromJson( json, TourController.class );
    }
}
