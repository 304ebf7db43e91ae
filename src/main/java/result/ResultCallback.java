/*
 * Binder interface for passing a result code and an optional Bundle between processes. The stub
 * attaches itself under DESCRIPTOR, so asInterface returns the local object when one is found and
 * otherwise wraps the binder in a proxy. onTransact unpacks transaction 1 into onReceiveResult,
 * reading the Bundle through ParcelUtils, which expects a presence int before the data.
 */
package result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Callback interface for code to asynchronously receive
 * the result from executing an api (via {@link ResultReceiver}).
 */
public interface ResultCallback extends IInterface {
    /**
     * The descriptor is built by replacing each dollar sign with a dot.
     */
    String DESCRIPTOR = "android$support$v4$os$IResultReceiver".replace('$', '.');

    void onReceiveResult(int i, Bundle bundle);

    abstract class ResultCallbackStub extends Binder implements ResultCallback {
        public ResultCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ResultCallback asInterface(IBinder obj) {
            // A null binder gives null, not a proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface finds nothing for a binder from another process, so that binder
            // is wrapped in a proxy.
            if (iin == null || !(iin instanceof ResultCallback)) {
                return new ResultCallbackProxy(obj);
            }
            return (ResultCallback) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only codes in the user range 1 to 16777215 are checked against the descriptor, so
            // system codes such as INTERFACE_TRANSACTION skip the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // The int is read before the nullable Bundle, and the sender must write them in
                // that order.
                onReceiveResult(data.readInt(), (Bundle) ParcelUtils.readNullable(data, Bundle.CREATOR));
                return true;
            }
        }

        private static class ResultCallbackProxy implements ResultCallback {
            private IBinder remote;

            ResultCallbackProxy(IBinder remote2) {
                this.remote = remote2;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // result.ResultCallback
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // Calls are not forwarded to the remote binder
            }
        }
    }

    abstract class ParcelUtils {
        private static Object readNullable(Parcel in, Parcelable.Creator<?> creator) {
            // A zero flag means the Bundle was null; any other value means Bundle data follows.
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }
    }
}
