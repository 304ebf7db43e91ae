/*
 * Callback receiving a finished ResponseData with the SecurityHeader target it answers.
 */
package app.push;

import app.model.ResponseData;
import app.model.SecurityHeader;

public interface ResultListener {
    void publishResult(ResponseData r, SecurityHeader target);
}
