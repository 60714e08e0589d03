package com.velrolio.sdk.classes.status;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenVPNStatusCallback extends IInterface {
    abstract class Stub extends Binder implements OpenVPNStatusCallback {
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, "com.velrolio.sdk.classes.api.IOpenVPNStatusCallback");
        }

        public boolean onTransact(int i, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (i) {
                case 1:
                    // Rejects a parcel written for a different interface descriptor before any
                    // argument is read.
                    data.enforceInterface("com.velrolio.sdk.classes.api.IOpenVPNStatusCallback");
                    // The four strings are read in the order the caller wrote them; changing the
                    // order swaps the arguments.
                    onStatusChanged(data.readString(), data.readString(), data.readString(), data.readString());
                    return true;
                // Transaction code IBinder.INTERFACE_TRANSACTION: the caller asks for the
                // interface descriptor, which must match the one given to attachInterface.
                case 1598968902:
                    reply.writeString("com.velrolio.sdk.classes.api.IOpenVPNStatusCallback");
                    return true;
                default:
                    return super.onTransact(i, data, reply, flags);
            }
        }
    }

    void onStatusChanged(String str, String str2, String str3, String str4) throws RemoteException;
}
