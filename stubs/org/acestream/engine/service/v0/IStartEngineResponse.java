// Stand-in for the AceStream engine start-response interface (org.acestream.engine.service.v0, AIDL
// of the Ace Stream app): a plain local stand-in with the member the app implements.
package org.acestream.engine.service.v0;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IStartEngineResponse extends IInterface {
    void onResult(boolean started);

    abstract class Stub extends Binder implements IStartEngineResponse {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
