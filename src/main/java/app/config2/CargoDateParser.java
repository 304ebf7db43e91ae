/*
 * Turns a JSON array of objects into a list of cargo date models, copying each object's "d" text
 * and "a" number into one model, in input order.
 */
package app.config2;

import com.bosch.app.cosa.model.CargoDateModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CargoDateParser  extends JsonModelParser {


    public CargoDateParser( String json ) {

        super( json );
    }

    @Override
    public List parse() throws JSONException {

        JSONArray        array     = new JSONArray( json );
        List< CargoDateModel > list = new ArrayList<>();

        for( int i = 0; i < array.length(); i++ ) {

            JSONObject json = array.getJSONObject( i );

            CargoDateModel data = new CargoDateModel();

            // Each array element must be an object; getJSONObject throws otherwise, and the whole
            // parse fails.
            data.setRawDate  ( getString( json,  "d" ) );
            data.setNumber   ( getInt   ( json,  "a" ) );

            list.add( data );
        }


        return list;
    }
}
