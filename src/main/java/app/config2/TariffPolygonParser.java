/*
 * Reads a JSON array of polygons into models, one per element in input order. Each model gets its
 * title, colours and "filiale" text plus one point for every two-number array in "points".
 */
package app.config2;

import com.bosch.app.cosa.model.TarifpolygonModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TariffPolygonParser extends JsonModelParser{

    public TariffPolygonParser( String json ) {

        super( json );
    }

    @Override
    public List parse() throws JSONException {

        JSONArray   ja             = new JSONArray( json );
        List< TarifpolygonModel > polygonArray = new ArrayList<>();

        for( int i = 0; i < ja.length(); i++ ) {

            TarifpolygonModel  one               = new TarifpolygonModel();
            JSONObject         currentPolygon    = ja.getJSONObject( i );

            one.setTitle    ( getString( currentPolygon, "title"      ) );
            one.setColor    ( getString( currentPolygon, "color"      ) );
            one.setFillColor( getString( currentPolygon, "fill_color" ) );
            one.setFiliale  ( getString( currentPolygon, "filiale"    ) );

            // Without "points" the polygon is still added, with no points.
            if( currentPolygon.has( "points" ) ) {

                JSONArray points = currentPolygon.getJSONArray( "points" );

                for( int p = 0; p < points.length(); p++ ) {

                    JSONArray point = points.getJSONArray( p );

                    // Only indexes 0 and 1 of each point array are used; extra values are ignored,
                    // and fewer than two numbers throws and ends the parse.
                    one.addPoint( point.getDouble( 0 ), point.getDouble( 1 ) );
                }
            }

            polygonArray.add( one );
        }

        return polygonArray;
    }
}
