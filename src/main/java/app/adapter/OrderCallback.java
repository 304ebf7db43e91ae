/*
 * Callback with a single method that receives an OrtModel.
 */
package app.adapter;

import com.bosch.app.cosa.model.OrtModel;

public interface OrderCallback {
    void accept(OrtModel ort);
}
