package ptv;

/**
 * One request for the device id of the PTV navigation app; the callback gets the id or the
 * failure.
 */
public class PtvDeviceIdRequest {

    public interface PtvDeviceIdCallback {
        void onDeviceIdReceived(String ptvDeviceId);

        void onDeviceIdFailed();
    }

    private PtvDeviceIdCallback callback;

    public void setCallback(PtvDeviceIdCallback callback) {
        this.callback = callback;
    }

    public PtvDeviceIdCallback getCallback() {
        return callback;
    }
}
