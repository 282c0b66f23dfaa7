// Stand-in for androidx.profileinstaller.ProfileInstaller (Jetpack profileinstaller, Android only):
// its DiagnosticsCallback and the result codes the DeviceProfileWriter stand-in reports.
package androidx.profileinstaller

class ProfileInstaller private constructor() {

    interface DiagnosticsCallback {
        fun onDiagnosticReceived(code: Int, data: Any?)
        fun onResultReceived(code: Int, data: Any?)
    }

    companion object {
        const val RESULT_UNSUPPORTED_ART_VERSION = 3
    }
}
