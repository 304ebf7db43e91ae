package com.bosch.app.cosa.view;

/**
 * Receives the send hint when the send countdown runs out.
 */
public interface DataListener {
    /**
     * @param formsTotal number of intermediate states of the form
     * @param progress   number of states reached
     */
    void showSendHint(int formsTotal, int progress);
}
