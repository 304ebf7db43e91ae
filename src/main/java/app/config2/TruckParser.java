/*
 * Parses the truck list JSON into truck models, replacing a missing or "null" client name with a
 * localized label and a NaN distance with a fixed value. The list field is reset on every call, so
 * earlier results are never kept.
 */
package app.config2;

import com.bosch.app.cosa.model.TruckModel;

import app.login.ResourceStrings;

import de.adac.porta.II.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TruckParser extends JsonModelParser {

    private ArrayList< TruckModel > trucks = null;


    public TruckParser( String json ) {

        super( json );
    }

    @Override
    public ArrayList parse() throws JSONException {

        trucks = new ArrayList<>();

        // Null input or an empty object "{}" (after trimming) gives an empty list instead of a
        // parse error.
        if( json == null || json.trim().equals( "{}" ) )
            return trucks;

        // The array is read from getContent(), not from json, which is only used in the check
        // above.
        JSONArray array = new JSONArray( getContent() );

        for( int i = 0; i < array.length(); i++ ) {

            JSONObject object = array.getJSONObject( i );

            // Null elements are skipped. A non-object element already makes getJSONObject throw
            // and ends the whole parse.
            if( object != null ) {

                TruckModel truck = new TruckModel();

                truck.setId          ( getInt   ( object,     "id"           ) );
                truck.setName        ( getString( object,     "name"         ) );
                truck.setOpenOrders  ( getString( object,     "openOrders"   ) );
                truck.setLon         ( getDouble( object,     "lon"          ) );
                truck.setLat         ( getDouble( object,     "lat"          ) );
                truck.setZugnummer   ( getString( object,     "zugnummer"    ) );
                truck.setLastContact ( getString( object,     "lastContact"  ) );
                truck.setMandantName ( getString( object,     "mandantName"  ) );

                // The comparison is case-insensitive after trimming, so "NULL", " null " and blank
                // names all get the localized label.
                if( truck.getMandantName().toLowerCase().trim().equals( "null" ) || truck.getMandantName().trim().equals( "" ) )
                     truck.setMandantName( ResourceStrings.getInstance().getString( R.string.available_vehicles ) );

                truck.setDriverName  ( getString( object,     "driverName"   ) );

                truck.setDistance    ( getDouble( object, "distance" ) );

                // NaN cannot be matched with ==, so isNaN is needed; such a distance is stored as
                // 8888.88 instead.
                if( Double.isNaN( truck.getDistance() ) )
                    truck.setDistance( 8888.88d );

                trucks.add( truck );
            }
        }

        return trucks;
    }
}
