package callback;

import android.content.Intent;

/**
 * Receives the result of an activity started through MainActivity.startActivityWithCallback.
 */
public interface FormGroupListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
