/*
 * Callback that receives an integer code together with a File.
 */
package app.dialog;

import java.io.File;

public interface OnFileResultListener {
    void onResult(int i, File file);
}
