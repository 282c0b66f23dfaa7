// Stand-in for the AceStream engine callback interface (org.acestream.engine.service.v0, AIDL of the
// Ace Stream app): a plain local stand-in with the members the app implements.
package org.acestream.engine.service.v0;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IAceStreamEngineCallback extends IInterface {
    void onReady(int value);

    void onStarting();

    void onUnpacking();

    void onStopped();

    void onSettingsUpdated();

    void onAuthUpdated();

    void onEPGUpdated();

    void onPlaylistUpdated();

    void onRestartPlayer();

    void onWaitForNetworkConnection();

    abstract class Stub extends Binder implements IAceStreamEngineCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
