/*
 * Builds the array of status models from a JSON array in three passes, because statuses refer to
 * each other by id. The first pass creates one model per element, in input order. It adds built-in
 * pre and post actions from flags, then the actions parsed from the "actions" object, and it
 * records successor ids and raw modifier objects. The second pass resolves the plain and per-key
 * successor ids into model references through the id-keyed sparse array. The third pass turns each
 * deferred modifier into either time restrictions or a modifier. Only the third pass can reach
 * every status, since by then all of them are registered.
 */
package app.config2;

import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import com.bosch.app.cosa.model.Condition;
import com.bosch.app.cosa.model.StatusActionModel;
import com.bosch.app.cosa.model.StatusModel;

import app.login.ResourceStrings;
import app.session.AppSession;

import de.adac.porta.II.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusParser extends JsonModelParser {


    /**
     * Holds the result of the latest parse call; each call replaces it and returns it.
     */
    private StatusModel[] statusModels;

    /**
     * Key name used both to detect and to read condition lists inside an action's "extensions".
     */
    static String    conditionsKey    = "conditions";
    public static String START_TRACKING = "startTracking";
    public static String STOP_TRACKING = "stopTracking";

    public StatusParser( String json ) {

        super( json );
    }

    /**
     * Adds each condition from the object's conditions array to the action, then sets the join
     * operator. Any JSON error is only printed. Conditions added before the error stay on the
     * action, but the operator is then not set.
     */
    private void  readConditions( JSONObject jo, StatusActionModel actionModel ) {

        try  {
            JSONArray array  = jo.getJSONArray( conditionsKey );

            for( int i = 0; i < array.length(); i++ ) {
                Condition condition = parseCondition( array.getJSONObject( i ) );

                // Conditions that parseCondition returns as null are left out rather than stored.
                if( condition != null )
                    actionModel.addCondition( condition );
            }

            actionModel.setConditionsOperator( getString( jo, "operator" ) );

        } catch( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Maps one JSON action object to an action model. It returns null for a null object or an
     * unknown "type", so callers must check for null. Condition lists under "extensions" take
     * priority over the single "condition" object.
     */
    private StatusActionModel parseAction( JSONObject jo ) {

        if( jo == null )
            return null;

        StatusActionModel.ACTION action = null;
        String           type   = getString( jo, "type" );

        // Several JSON type names share one action: "garages" and "capture_destination" both open
        // the target map, and the three OBD and fault-code names all open OBD. Any name not listed
        // leaves action null.
        switch( type ) {

            case "confirm":
                action = StatusActionModel.ACTION.CONFIRM_CHANGE;
                break;

            // Formulare
            case "include_target":
                action = StatusActionModel.ACTION.INCLUDE_TARGET;
                break;
            case "send_forms":
                action = StatusActionModel.ACTION.SEND_FORMS;
                break;
            case "require_form":
                action = StatusActionModel.ACTION.REQUIRE_FORM;
                break;
            case "show_form":
                action = StatusActionModel.ACTION.OPEN_FORM;
                break;

            case "garages":
            case "capture_destination":
                action = StatusActionModel.ACTION.OPEN_MAP_ZIELORT;
                break;

            case "show_obd":
            case "show_bauteil_fehlercode":
            case "show_bauteil_fehlercodes":
                action = StatusActionModel.ACTION.OPEN_OBD;
                break;

            case "capture_vehicle_destination_axa": action = StatusActionModel.ACTION.CAPTURE_VEHICLE_DESTINATION_AXA; break;

            case "text":      action = StatusActionModel.ACTION.TEXT;      break;
            case "number":    action = StatusActionModel.ACTION.NUMBER;    break;
            case "date":      action = StatusActionModel.ACTION.DATE;      break;
            case "selection": action = StatusActionModel.ACTION.SELECTION; break;
        }

        if( action == null )
            return null;

        StatusActionModel actionModel = new StatusActionModel( action );

        // These fields are copied for every action kind, whether or not that kind uses them;
        // "form_id" becomes the identifier and "order" the identifier type.
        actionModel.setTitle   ( getString   ( jo, "title"        ) );
        actionModel.setMessage ( getString   ( jo, "msg"          ) );
        actionModel.setValue   ( getString   ( jo, "value"        ) );
        actionModel.setIdentifier( getString ( jo, "form_id"       ) );
        actionModel.setIdentifierType( getString ( jo, "order"     ) );
        actionModel.setRequired( getBoolean  ( jo, "required"     ) );
        actionModel.setActionId( getString  ( jo, "action_id"     ) );
        actionModel.setCancelMessage( getString  ( jo, "cancel_msg"     ) );

        // Max and min are only set when the key exists, so otherwise the model keeps its own
        // defaults.
        if( jo.has( "max" ) )
            actionModel.setMax   ( getInt ( jo, "max" ) );

        if( jo.has( "min" ) )
            actionModel.setMin   ( getInt ( jo, "min" ) );

        // Set when "extensions" carries a non-null conditions list; the method then returns before
        // looking at the single "condition" object.
        boolean addException = false;

        try {
            // Any JSON error inside this block is swallowed by the empty catch below. Options,
            // values or conditions read before the error stay on the action.
            if( jo.has( "extensions" ) && !jo.isNull( "extensions" ) ) {

                // parse extensions
                JSONObject extensions = jo.getJSONObject( "extensions" );

                if( extensions.has( conditionsKey ) && !extensions.isNull( conditionsKey ) ) {
                    addException = true;
                    readConditions( extensions, actionModel );
                }

                // "options" and "values" are read only for selection actions, and
                // "intermediate_state" only for form-opening actions. Those keys are ignored for
                // any other kind.
                if( action == StatusActionModel.ACTION.SELECTION ) {

                    if( extensions.has( "options" ) ) {
                        JSONArray options = extensions.getJSONArray( "options" );

                        for( int i = 0; i < options.length(); i++ )
                            actionModel.addOption( options.getString( i ) );
                    }

                    if( extensions.has( "values" ) ) {
                        JSONArray values = extensions.getJSONArray( "values" );

                        for( int i = 0; i < values.length(); i++ )
                            actionModel.addSelectValue( values.getString( i ) );
                    }
                } else if( action == StatusActionModel.ACTION.OPEN_FORM ) {

                    if( extensions.has( "intermediate_state" ) )
                        actionModel.setIntermediateStateExtension( extensions.getString( "intermediate_state" ) );
                }
            }
        } catch( JSONException e ) { }

        if( addException )
            return actionModel;


        // The single "condition" object is read as an equality check: the value found under
        // "source" is compared with "target". A malformed object is only printed, and the action
        // is still returned.
        if( jo.has( "condition" )) {

            try {
                JSONObject jo_condition = jo.getJSONObject( "condition" );

                Condition condition = new Condition();
                condition.setCondition( "==" );
                condition.setExpectedValue( getString( jo_condition, "target" ) );
                condition.setIdentifier( getString( jo_condition, "source" ) );

                actionModel.addCondition( condition );
            } catch( JSONException e ) {
                e.printStackTrace();
            }
        }

        return actionModel;
    }

    /**
     * Builds a modifier from its JSON object and never returns null. Type, default value, title
     * and confirmation are set first. A missing or malformed "nachfolger_id_object" or
     * "default_is_true_for_order_types" throws inside the try, so the remaining successor keys and
     * the order-type list are skipped.
     */
    private StatusModel.Modifier parseModifier( JSONObject jsonModifier, SparseArray statusSparseArray ) {

        StatusModel.Modifier modifier = new StatusModel.Modifier();

        modifier.setType( getString( jsonModifier, "type" ) );
        modifier.setDefaultValue( getBoolean( jsonModifier, "value" ) );
        modifier.setTitle( getString( jsonModifier, "title" ) );
        modifier.setConfirmation( getString( jsonModifier, "confirmation" ) );

        try {
            JSONObject nachfolger = jsonModifier.getJSONObject( "nachfolger_id_object" );

            for( Iterator iterator = nachfolger.keys(); iterator.hasNext(); ) {

                String     key       = ( String )iterator.next();
                // Each key maps to an array of status ids, which are resolved to models through
                // the sparse array that the first pass filled.
                JSONArray  jaNext    = nachfolger.getJSONArray( key );

                if( jaNext == null )
                    continue;

                ArrayList<StatusModel> nextIDs    = new ArrayList<>( jaNext.length() );

                for( int i = 0; i < jaNext.length(); i++ ) {

                    // Entries that are not integers read as -1, and the positive test drops them
                    // along with zero and negative ids.
                    int nextID = jaNext.optInt( i, -1 );

                    if( nextID > 0 ) {

                        nextIDs.add( ( StatusModel )statusSparseArray.get( nextID ) );
                    }
                }

                modifier.addNachfolger( key, nextIDs );
            }

            // Read only after every successor key succeeded, so a bad successor entry also leaves
            // this list unset.
            JSONArray jaTruthy = jsonModifier.getJSONArray( "default_is_true_for_order_types" );

            List<Integer> orderTypes = new ArrayList<>();

            for( int i = 0; i < jaTruthy.length(); i++ ) {
                orderTypes.add( jaTruthy.getInt( i ) );
            }

            modifier.setOrderTypesWhereTrueIsDefault( orderTypes );

        } catch( JSONException e ) {
            e.printStackTrace();
        }

        return modifier;
    }

    /**
     * Stores, under the status id, a map from each key of the JSON object to its list of successor
     * ids. It does nothing for a null object.
     */
    private void parseSuccessorIds( JSONObject jsonSuccessorIds, StatusModel currentStatus, SparseArray successorIdMap ) {

        if( jsonSuccessorIds == null )
            return;

        Iterator< String > vehicleTypes = jsonSuccessorIds.keys();
        // An existing map for this id is reused, so two statuses with the same id merge their
        // keys; a later key of the same name replaces the earlier list.
        Map< String, ArrayList< Integer > > forCurrentState = ( Map< String, ArrayList< Integer > > ) successorIdMap.get( currentStatus.getId() );

        if( forCurrentState == null ) {

            forCurrentState = new ArrayMap< >();
        }

        successorIdMap.put( currentStatus.getId(), forCurrentState );

        while( vehicleTypes.hasNext() ) {

            String vehicleType = vehicleTypes.next();

            try {
                JSONArray ids = jsonSuccessorIds.getJSONArray( vehicleType );

                if( ids == null )
                    continue;

                ArrayList< Integer > successorIds = new ArrayList<>( ids.length() );

                for( int i = 0; i < ids.length(); i++ ) {

                    // Unlike parseModifier, this keeps unreadable entries, as -1.
                    successorIds.add( ids.optInt( i, -1 ) );
                }

                forCurrentState.put( vehicleType, successorIds );

            } catch( JSONException e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public StatusModel[] parse() throws JSONException {

        JSONArray ja        = new JSONArray( json );
        statusModels        = new StatusModel[ja.length()];

        SparseArray< StatusModel > statusSparseArray = new SparseArray<>();
        // Modifier objects are only collected here with their owning status. Resolving their
        // successor ids needs every status to be registered first.
        List< Map.Entry< StatusModel, JSONObject > > modifierMap = new ArrayList<>();

        //  key: stateID  value: [ key: vehicleType value: [stateIds] ]
        SparseArray< ArrayList< Integer > > nachfolgerIDs = new SparseArray<>();
        // Same layout as the comment above, but for the optional "nachfolger_id_object"
        // successors, which are kept apart from the plain "nachfolger_id_set" list.
        SparseArray< Map< String, ArrayList< Integer > > > specialNachfolgerIDs = new SparseArray<>();

        for( int i = 0; i < ja.length(); i++ ) {

            JSONObject jsonObject = ja.getJSONObject( i );

            StatusModel statusModel = new StatusModel();

            // Every ja.getJSONObject(i) in this loop returns the same element that jsonObject
            // holds.
            statusModel.setId		 ( getInt( ja.getJSONObject( i ),     "id"                 ) );
            statusModel.setBezeichnung( getString( ja.getJSONObject( i ), "bezeichnung"        ) );
            statusModel.setAppIdentifier( getString( ja.getJSONObject( i ), "app_identifier"   ) );
            statusModel.setAppLabel	 ( getString( ja.getJSONObject( i ),  "app_label"        ) );
            statusModel.setDropoff   ( getBoolean( ja.getJSONObject( i ), "is_dropoff"       ) );
            statusModel.setPickup    ( getBoolean( ja.getJSONObject( i ), "is_pickup"        ) );
            statusModel.setIsCollected(getBoolean( ja.getJSONObject( i ), "is_collected"     ) );
            statusModel.setPickedUp(   getBoolean( ja.getJSONObject( i ), "is_picked_up"     ) );

            // getJSONArray throws when the key is missing, so every status must carry
            // "nachfolger_id_set". Without it the second pass would also find no id list for that
            // status.
            JSONArray jaNextId = ja.getJSONObject( i ).getJSONArray( "nachfolger_id_set" );

            if( jaNextId != null ) {
                ArrayList< Integer > nextIDs = new ArrayList<>( jaNextId.length() );

                // Non-integer entries become -1. For example, [2, "x"] is stored as [2, -1].
                for( int j = 0; j < jaNextId.length(); j++ )
                    nextIDs.add( jaNextId.optInt( j, -1 ) );

                nachfolgerIDs.put( statusModel.getId(), nextIDs );

            }

            statusModel.setIs_start_status( getBoolean( ja.getJSONObject( i ), "is_start_status"        ) );
            statusModel.setDispoStatus    ( getBoolean( ja.getJSONObject( i ), "is_dispo_status"        ) );
            statusModel.setColor         ( getString( ja.getJSONObject( i ),  "color"                  ) );
            statusModel.setSmsText       ( getString( ja.getJSONObject( i ),  "sms_text"         ) );

            // Built-in pre-actions are added in a fixed order: SMS, change confirmation, required
            // text, target map, then the JSON "pre" actions. The close-order action comes last.
            // The SMS action is only added when the SMS text is non-blank after trimming.
            if( statusModel.getSmsText() != null && !statusModel.getSmsText().trim().isEmpty() ) {

                StatusActionModel sms = new StatusActionModel( StatusActionModel.ACTION.SEND_SMS );
                sms.setRequired( false );
                sms.setValue( statusModel.getSmsText() );

                statusModel.addPreAction( sms );
            }

            statusModel.setReminderTimeOut( getInt( ja.getJSONObject( i ), "reminder_timeout" ) );

            statusModel.setConfirmChange ( getBoolean( ja.getJSONObject( i ), "confirm_change" ) );

            if( statusModel.isConfirmChange() ) {

                StatusActionModel askForStatusChange = new StatusActionModel( StatusActionModel.ACTION.CONFIRM_CHANGE );
                askForStatusChange.setRequired( true );
                // The message uses the translated status name, so the name must already be set
                // above.
                askForStatusChange.setMessage( ResourceStrings.getInstance().getFormattedString( R.string.change_to_state, statusModel.getBezeichnungTranslated() ) );
                askForStatusChange.setTitle( ResourceStrings.getInstance().getString( R.string.change_state_question ) );

                statusModel.addPreAction( askForStatusChange );
            }

            statusModel.setTextRequired   ( getBoolean( ja.getJSONObject( i ), "text_required" ) );

            if( statusModel.isTextRequired() ) {
                StatusActionModel textAction = new StatusActionModel( StatusActionModel.ACTION.TEXT );

                textAction.setRequired( true );
                textAction.setMessage( ResourceStrings.getInstance().getString( R.string.enter_a_message ) );
                textAction.setTitle  ( ResourceStrings.getInstance().getString( R.string.text_enter ) );
                textAction.setIdentifier( "text" );
                textAction.setActionId( "text" );

                statusModel.addPreAction( textAction );
            }

            statusModel.setSortierung( getInt( ja.getJSONObject( i ),  "sortierung"  ) );

            // Target arrival is read, and its map action added, only when the product name is
            // exactly "PORTA". For any other product the flag keeps the model's default.
            if( "PORTA".equals( AppSession.productName ) ) {

                statusModel.setTargetArrival( getBoolean( ja.getJSONObject( i ), "is_target_arrival" ) );

                if( statusModel.isTargetArrival() ) {

                    StatusActionModel enterTarget = new StatusActionModel( StatusActionModel.ACTION.OPEN_MAP_ZIELORT );
                    enterTarget.setTitle ( ResourceStrings.getInstance().getString( R.string.enter_target ) );
                    enterTarget.setRequired( false );

                    statusModel.addPreAction( enterTarget );
                }
            }

            statusModel.setForceSendFormular  ( getBoolean( ja.getJSONObject( i ), "force_send_formular"     ) );

            // This post-action is added before any JSON "post" actions, so it comes first among
            // the post-actions.
            if( statusModel.isForceSendFormular() ) {

                StatusActionModel sendForms = new StatusActionModel( StatusActionModel.ACTION.SEND_FORMS );
                sendForms.setRequired( true );

                statusModel.addPostAction( sendForms );
            }

            if( jsonObject.has( "nachfolger_id_object" ) ) {

                try {
                    // Failures inside parseSuccessorIds are printed per key there, so this catch
                    // only covers a non-object value under the key.
                    parseSuccessorIds( jsonObject.getJSONObject( "nachfolger_id_object" ), statusModel, specialNachfolgerIDs );
                } catch( JSONException e ) {

                    Log.e( "cosa", "json" );
                }
            }

            if( jsonObject.has( "modifier_set" ) ) {

                try {
                    JSONArray jaModifier = jsonObject.getJSONArray( "modifier_set" );

                    for( int j = 0; j < jaModifier.length(); j++ )
                        modifierMap.add( new AbstractMap.SimpleEntry<>( statusModel, jaModifier.getJSONObject( j ) ) );
                } catch( JSONException e ) {
                    Log.e( "cosa", "json" );
                }
            }

            // Registered under its id for the later passes. A later status with the same id
            // replaces this one in the lookup.
            statusSparseArray.put( statusModel.getId(), statusModel );

            // One JSON error anywhere in "actions" skips the rest of this status's actions, but
            // the status itself is still kept and parsing goes on.
            if( jsonObject.has( "actions" ) ) {

                try {
                    JSONObject jsonActions = jsonObject.getJSONObject( "actions" );

                    if( jsonActions != null ) {

                        if( jsonActions.has( "pre" ) ) {
                            JSONArray jaPre = jsonActions.getJSONArray( "pre" );

                            for( int j = 0; j < jaPre.length(); j++ ) {
                                StatusActionModel pre = parseAction( jaPre.getJSONObject( j ) );

                                if( pre != null )
                                    statusModel.addPreAction( pre );
                            }
                        }

                        if( jsonActions.has( "post" ) ) {

                            JSONArray jaPost = jsonActions.getJSONArray( "post" );

                            for( int j = 0; j < jaPost.length(); j++ ) {
                                StatusActionModel post = parseAction( jaPost.getJSONObject( j ) );

                                if( post != null )
                                    statusModel.addPostAction( post );
                            }
                        }

                        if( jsonActions.has( "afterStatusChange" ) ) {

                            JSONArray jaAfterStatusChange = jsonActions.getJSONArray( "afterStatusChange" );

                            for( int j = 0; j < jaAfterStatusChange.length(); j++ ) {

                                StatusActionModel afterStatusChange = parseAction( jaAfterStatusChange.getJSONObject( j ) );

                                if( afterStatusChange != null )
                                    statusModel.addAfterStatusChangeAction( afterStatusChange );
                            }
                        }
                    }
                } catch( JSONException e ) {
                    Log.e( "cosa", "json-actions" );
                }
            }

            // The close-order action is appended after all JSON pre-actions, so it is always the
            // last pre-action.
            statusModel.setAppLocalDelete( getBoolean( ja.getJSONObject( i ), "app_local_delete"     ) );

            if( statusModel.isAppLocalDelete() ) {

                StatusActionModel closeOrder = new StatusActionModel( StatusActionModel.ACTION.CLOSE_ORDER );
                closeOrder.setRequired( true );

                statusModel.addPreAction( closeOrder );
            }

            // Array positions follow input order, not ids.
            statusModels[i] = statusModel;
        }

        // Second pass: replaces ids with the registered models. For example, a status whose set
        // was [2, 3] receives the models with ids 2 and 3, in that order.
        for( StatusModel model : statusModels ) {

            ArrayList< StatusModel > successors = new ArrayList<>();

            for( Integer id : nachfolgerIDs.get( model.getId() ) )
                successors.add( ( StatusModel ) statusSparseArray.get( id ) );

            model.setNachfolger( successors );

            // Only statuses that had a "nachfolger_id_object" have an entry here. Each key gets
            // its own resolved successor list.
            Map< String, ArrayList< Integer >> allSpecialSuccessors = specialNachfolgerIDs.get( model.getId() );

            if( allSpecialSuccessors != null ) {

                for( String constraint : allSpecialSuccessors.keySet() ) {

                    ArrayList< StatusModel > specialSuccessors = new ArrayList<>();

                    for( Integer id : allSpecialSuccessors.get( constraint ) ) {

                        specialSuccessors.add( ( StatusModel ) statusSparseArray.get( id ) );
                    }

                    model.addNachfolger( constraint, specialSuccessors );
                }
            }
        }


        // Third pass: every status is registered by now, so modifier successor ids can be
        // resolved.
        for( Map.Entry< StatusModel, JSONObject > entry : modifierMap ) {

            if( entry.getKey() == null || entry.getValue() == null )
                continue;

            JSONObject modifierJSON = entry.getValue();

            // A modifier object carrying "predecessor_time_restriction" becomes only time
            // restrictions on its status and is never parsed as a modifier. Errors here are not
            // caught, so they end the whole parse.
            if( modifierJSON.has( "predecessor_time_restriction" ) ){

                JSONArray predecessorTimeRestrictions = modifierJSON.getJSONArray( "predecessor_time_restriction" );

                for( int i = 0; i < predecessorTimeRestrictions.length(); i++ ) {

                    JSONObject predecessorTimeRestrictionJSON = predecessorTimeRestrictions.getJSONObject( i );

                    int revisedStatusID = getInt( predecessorTimeRestrictionJSON, "status_id" );
                    int timeRestriction = getInt( predecessorTimeRestrictionJSON, "seconds" );
                    List< Integer > forOrderTypes = new ArrayList<>();

                    // Without "order_type_set", the restriction is added with an empty order-type
                    // list.
                    if( predecessorTimeRestrictionJSON.has( "order_type_set" ) ) {

                        JSONArray orderTypes = predecessorTimeRestrictionJSON.getJSONArray( "order_type_set" );

                        for( int y = 0; y < orderTypes.length(); y++ ) {

                            forOrderTypes.add( orderTypes.getInt( y ) );
                        }
                    }

                    entry.getKey().addTimeRestriction( revisedStatusID, timeRestriction, forOrderTypes );
                }

                continue;
            }

            StatusModel.Modifier modifier = parseModifier( entry.getValue(), statusSparseArray );

            if( modifier != null )
                entry.getKey().addModifier( modifier );
        }


        return statusModels;
    }
}
