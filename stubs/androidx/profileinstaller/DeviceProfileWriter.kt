// Stand-in for androidx.profileinstaller.DeviceProfileWriter (Jetpack profileinstaller, Android only):
// it would transcode an APK's baseline profile into this ART's format. No ART runs here, so like the
// real writer on an ART version it does not know, it reports RESULT_UNSUPPORTED_ART_VERSION and
// allows no write; read, transcodeIfNeeded and write then do nothing.
package androidx.profileinstaller

import android.content.res.AssetManager
import android.os.Build
import java.io.File
import java.util.concurrent.Executor

class DeviceProfileWriter(
    @Suppress("UNUSED_PARAMETER") assetManager: AssetManager,
    private val executor: Executor,
    private val diagnostics: ProfileInstaller.DiagnosticsCallback,
    @Suppress("UNUSED_PARAMETER") apkName: String,
    @Suppress("UNUSED_PARAMETER") curProfile: File,
) {
    fun deviceAllowsProfileInstallerAotWrites(): Boolean {
        executor.execute { diagnostics.onResultReceived(ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION, Build.VERSION.SDK_INT) }
        return false
    }

    fun read(): DeviceProfileWriter = this

    fun transcodeIfNeeded(): DeviceProfileWriter = this

    fun write(): Boolean = false
}
