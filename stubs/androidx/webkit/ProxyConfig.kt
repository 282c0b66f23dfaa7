// Stand-in for androidx.webkit.ProxyConfig (Jetpack webkit, Android only): the proxy rules and the
// bypass rules for ProxyController.
package androidx.webkit

class ProxyConfig private constructor(val proxyRules: List<String>, val bypassRules: List<String>) {

    class Builder {
        private val proxies = ArrayList<String>()
        private val saltos = ArrayList<String>()

        fun addProxyRule(proxyUrl: String) = apply { proxies.add(proxyUrl) }
        fun addBypassRule(bypassRule: String) = apply { saltos.add(bypassRule) }
        fun build() = ProxyConfig(proxies.toList(), saltos.toList())
    }
}
