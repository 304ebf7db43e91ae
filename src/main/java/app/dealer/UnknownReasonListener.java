package app.dealer;

/**
 * Told why the vehicle destination is unknown: an explanation code (NOT_ABLE_TO_DETERMINE_VEHICLE_DESTINATION,
 * PROBABLY_TOTAL_LOSS or OTHER) and the user's free text.
 */
public interface UnknownReasonListener {
    void onReasonSelected(String explanationCode, String explanationFreetext);
}
