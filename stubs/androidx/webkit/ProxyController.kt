// Stand-in for androidx.webkit.ProxyController (Jetpack webkit, Android only): like the real one,
// getInstance refuses when WebViewFeature.PROXY_OVERRIDE is unsupported, which it always is here.
package androidx.webkit

import java.util.concurrent.Executor

abstract class ProxyController {
    abstract fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable)
    abstract fun clearProxyOverride(executor: Executor, listener: Runnable)

    companion object {
        @JvmStatic
        fun getInstance(): ProxyController {
            // WebViewFeature.PROXY_OVERRIDE is never supported here.
            throw UnsupportedOperationException("Proxy override not supported")
        }
    }
}
