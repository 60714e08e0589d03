/*
 * Binder callback contract for VPN status updates. Stub registers under a fixed interface
 * descriptor. For the first call code it checks that descriptor, reads four strings and passes
 * them to onStatusChanged. The interface query writes the descriptor back, and every other code
 * goes to Binder's default handling.
 */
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

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.FIRST_CALL_TRANSACTION:
                    data.enforceInterface("com.velrolio.sdk.classes.api.IOpenVPNStatusCallback");
                    // The reads must follow the sender's write order: protocol, remote IP, local
                    // IP, then speed. Nothing is written to reply.
                    onStatusChanged(data.readString(), data.readString(), data.readString(), data.readString());
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.velrolio.sdk.classes.api.IOpenVPNStatusCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onStatusChanged(String vpnProtocol, String remoteIp, String localIp, String connectionSpeed) throws RemoteException;
}
