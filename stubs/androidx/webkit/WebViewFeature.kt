// Stand-in for androidx.webkit.WebViewFeature (Jetpack webkit, Android only). The features it names
// live in the installed WebView package behind the support-library boundary; no WebView here offers
// them, so each feature answers unsupported.
package androidx.webkit

object WebViewFeature {
    const val PROXY_OVERRIDE = "PROXY_OVERRIDE"

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun isFeatureSupported(feature: String): Boolean = false
}
