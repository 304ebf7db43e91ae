/*
 * Parcelable carrier for a ResultCallback binder. Writing it out lazily creates a local
 * ResultForwarder and writes that binder, while reading it back wraps the binder through
 * asInterface. When a result reaches the forwarder, it posts a DeliveryRunnable to the handler if
 * there is one, and otherwise calls deliverResult directly. Subclasses override deliverResult to
 * handle the result.
 */
package result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Receives a callback result from someone.
 */
public class ResultReceiver implements Parcelable {
    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
        @Override
        public ResultReceiver createFromParcel(Parcel parcel) {
            return new ResultReceiver(parcel);
        }

        @Override
        public ResultReceiver[] newArray(int i) {
            return new ResultReceiver[i];
        }
    };
    ResultCallback receiver;
    final Handler handler;
    final boolean isLocal;

    /**
     * Instances read from a parcel have no handler and are not local, and their receiver is
     * whatever asInterface returns for the binder that was read.
     */
    ResultReceiver(Parcel in) {
        isLocal = false;
        this.handler = null;
        this.receiver = ResultCallback.ResultCallbackStub.asInterface(in.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses override this to handle a delivered result.
     */
    protected void deliverResult(int resultCode, Bundle resultData) {
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Synchronizing means that concurrent writes create at most one forwarder, and both write
        // the same binder.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ResultForwarder();
            }
            out.writeStrongBinder(this.receiver.asBinder());
        }
    }

    /**
     * Helper class for delivering results to the appropriate Handler
     */
    class DeliveryRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        DeliveryRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            deliverResult(this.resultCode, this.resultData);
        }
    }

    class ResultForwarder extends ResultCallback.ResultCallbackStub {
        ResultForwarder() {
        }

        @Override // result.ResultCallback
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (handler != null) {
                // With a handler, the result is handled on that handler's thread, not on the
                // thread that delivered it.
                handler.post(new DeliveryRunnable(resultCode, resultData));
            } else {
                // Without a handler, deliverResult runs on the calling thread.
                deliverResult(resultCode, resultData);
            }
        }
    }
}
