package ptv;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the link to the PTV navigation app, which is not part of this build: requests are
 * queued by sendRequest and answered by deliverDeviceId; requestDeviceId has no app to ask, so it
 * fails the queued requests.
 */
public class PtvDeviceIdManager {
    private static PtvDeviceIdManager instance;
    private final List<PtvDeviceIdRequest> pending = new ArrayList<>();

    public static synchronized PtvDeviceIdManager getInstance() {
        if (instance == null) {
            instance = new PtvDeviceIdManager();
        }
        return instance;
    }

    public synchronized void sendRequest(PtvDeviceIdRequest request) {
        pending.add(request);
    }

    public void requestDeviceId(Activity activity) {
        deliverDeviceId(null);
    }

    /**
     * Answers every queued request: with the id, or as failed when it is null or empty.
     */
    public void deliverDeviceId(String deviceId) {
        List<PtvDeviceIdRequest> requests;
        synchronized (this) {
            requests = new ArrayList<>(pending);
            pending.clear();
        }
        for (PtvDeviceIdRequest request : requests) {
            if (request.getCallback() == null) continue;
            if (deviceId == null || deviceId.isEmpty()) request.getCallback().onDeviceIdFailed();
            else request.getCallback().onDeviceIdReceived(deviceId);
        }
    }
}
