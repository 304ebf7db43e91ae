/*
 * Merges tariff JSON entries by name into one tariff info model per name. The first entry for a
 * name fixes the price. Each entry's "distance" is passed to setSpur when "visited" is true and to
 * setRoute otherwise.
 */
package app.config2;

import android.util.ArrayMap;

import com.bosch.app.cosa.model.TarifInfoModel;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TariffInfoParser extends JsonModelParser {

    public TariffInfoParser( String json ) {

        super( json );
    }

    @Override
    public TarifInfoModel[] parse() throws JSONException {

        JSONArray jsonArray = new JSONArray( json );

        ArrayMap< String, TarifInfoModel > tarifInfoArray = new ArrayMap<>();
        TarifInfoModel tarifInfo;

        for( int i = 0; i < jsonArray.length(); i++ ) {

            JSONObject object = jsonArray.getJSONObject( i );

            String  name   = getString( object,   "name"     );
            double  price  = getDouble( object,   "price"    );
            double  range  = getDouble( object,   "distance" );

            // Example: {"A", 5, 3, visited} then {"A", 7, 4, not visited} yield one model with
            // price 5 that received setSpur(3) and setRoute(4); the price 7 is ignored.
            if( tarifInfoArray.containsKey( name ) ) {

                tarifInfo = tarifInfoArray.get( name );
            } else {

                tarifInfo = new TarifInfoModel( name, 0, 0, price );
                tarifInfoArray.put( name, tarifInfo );
            }

            if( getBoolean( object, "visited" ) )
                tarifInfo.setSpur( range );
            else
                tarifInfo.setRoute( range );
        }

        // Converts the map's Object values into a typed array. The order follows the ArrayMap's
        // internal order, not the input order.
        return Arrays.copyOf( tarifInfoArray.values().toArray(), tarifInfoArray.size(), TarifInfoModel[].class );
    }
}
