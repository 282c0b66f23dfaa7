// Stand-in for the AceStream engine service interface (org.acestream.engine.service.v0, AIDL of the
// Ace Stream app): a plain local stand-in with the members the app calls; no engine behind it.
package org.acestream.engine.service.v0;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAceStreamEngine extends IInterface {
    void registerCallback(IAceStreamEngineCallback callback) throws RemoteException;

    void startEngineWithCallback(IStartEngineResponse response) throws RemoteException;

    int getHttpApiPort() throws RemoteException;

    abstract class Stub extends Binder implements IAceStreamEngine {
        /** Only a local engine object can be used: there is no remote engine here. */
        public static IAceStreamEngine asInterface(IBinder obj) {
            if (obj instanceof IAceStreamEngine) return (IAceStreamEngine) obj;
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
