package com.zaldetec.nativa.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import com.zaldetec.nativa.datos.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zaldetec.nativa.datos.Aparato
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

/**
 * Los visores web de los tráileres: la página que envuelve al reproductor de YouTube, los visores
 * vivos y caídos, el de fondo (precalentado para las portadas) y lo aprendido del aparato.
 * Cada visor usa [TrailerVista21] como cliente y [TrailerVista22] como cliente de Chrome.
 */
object Trailer {
    /** Anfitrión desde el que se sirve la página del tráiler (ver [TrailerVista21]). */
    private const val ANFITRION = "appassets.androidplatform.net"

    /** Fallos de carga que son de la red (no de la página). */
    val FALLOS_DE_RED = setOf(
        WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT,
        WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
    )

    /** Vídeo de prueba (QA) cuando una ficha no tiene tráiler. */
    var dePrueba: String? = null

    /** Último tráfico del visor de delante (uptime ms). */
    @Volatile var redGrande = 0L

    /** Algún visor perdió su proceso en esta sesión. */
    @Volatile var visorCaido = false

    /** Visores abiertos y visores cuyo proceso se perdió. */
    val vivas: MutableSet<WebView> = Collections.newSetFromMap(WeakHashMap())
    val caidas: MutableSet<WebView> = Collections.newSetFromMap(WeakHashMap())

    /** El visor de fondo (portadas), su página lista, la dirección que espera y si está en blanco. */
    var deFondo: WebView? = null
    var paginaLista = false
    var pendiente: String? = null
    var enBlanco = false

    /** Se aprende del aparato (p. ej. que no puede con dos vídeos a la vez). */
    var seAprende = true

    /** El aparato solo puede con un vídeo a la vez: el de fondo se suelta al abrir otro. */
    val unSoloVideo: Boolean get() = Aparato.si("trailer_un_solo_video", false)

    private val cliente by lazy { OkHttpClient() }

    /** La dirección de un tráiler de YouTube ([clave]) en [idioma], desde [posicion] s. */
    fun url(clave: String, idioma: String, posicion: Double = 0.0, desdeTiempo: Int = 0): String =
        Uri.Builder().scheme("https").authority(ANFITRION).path("/trailer.html")
            .appendQueryParameter("v", clave)
            .appendQueryParameter("hl", idioma)
            .appendQueryParameter("t", posicion.toString())
            .appendQueryParameter("desde", desdeTiempo.toString())
            .build().toString()

    /**
     * La página que envuelve al reproductor de YouTube para [url]: avisa por consola («TRAILER …»)
     * de la carga, el estado, el final y los errores.
     */
    fun wrapperHtml(url: String): String {
        val u = Uri.parse(url)
        val clave = JSONObject.quote(u.getQueryParameter("v") ?: "")
        val idioma = JSONObject.quote(u.getQueryParameter("hl") ?: "")
        val posicion = u.getQueryParameter("t")?.toDoubleOrNull() ?: 0.0
        val desde = (if (posicion > 0) posicion.toInt() else u.getQueryParameter("desde")?.toIntOrNull() ?: 0)
        return """<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}#p{width:100%;height:100%}</style></head>
<body><div id="p"></div><script>
function di(t){console.log('TRAILER '+t)}
var player=null;di('carga');
setTimeout(function(){if(!window.YT||!YT.Player)di('sin api 2')},15000);
function onYouTubeIframeAPIReady(){player=new YT.Player('p',{videoId:$clave,
playerVars:{autoplay:1,controls:0,rel:0,playsinline:1,iv_load_policy:3,hl:$idioma,start:$desde},
events:{onReady:function(e){di('listo');e.target.playVideo()},
onStateChange:function(e){di('estado '+e.data);if(e.data==0)di('fin')},
onError:function(e){di('error '+e.data)}}})}
</script><script src="https://www.youtube.com/iframe_api"></script></body></html>"""
    }

    /** ¿Es [uri] imprescindible para que el tráiler cargue (la página, la API o el reproductor)? */
    fun critica(uri: Uri): Boolean {
        val host = uri.host ?: return false
        val camino = uri.path ?: ""
        return TrailerRed.esDeYouTube(host) &&
            (camino.startsWith("/embed/") || camino.contains("iframe_api") || camino.contains("widgetapi"))
    }

    /** Pide por su cuenta la página /embed/ de YouTube; null si falla (la carga sigue por la red). */
    fun conGuiones(request: WebResourceRequest): WebResourceResponse? = try {
        val pedido = Request.Builder().url(request.url.toString())
        request.requestHeaders?.forEach { (k, v) -> pedido.header(k, v) }
        val r = cliente.newCall(pedido.build()).execute()
        val cuerpo = r.body.bytes()
        val tipo = r.header("Content-Type") ?: "text/html; charset=utf-8"
        r.close()
        WebResourceResponse(tipo.substringBefore(';').trim(), "utf-8", cuerpo.inputStream())
    } catch (e: Exception) { null }

    /** Un visor del tráiler de [url] (de [fondo] o de delante), con sus avisos a [alAviso]. */
    @SuppressLint("SetJavaScriptEnabled")
    fun vista(context: Context, url: String, fondo: Boolean, alAviso: (String) -> Unit): WebView {
        marcarArranque(context, true)
        val web = WebView(context)
        web.setBackgroundColor(android.graphics.Color.BLACK)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.webViewClient = TrailerVista21(fondo, wrapperHtml(url), false, web, alAviso)
        web.webChromeClient = TrailerVista22(fondo, web, alAviso)
        vivas.add(web)
        web.loadUrl(url)
        marcarArranque(context, false)
        return web
    }

    /**
     * Por qué el visor no vale en este aparato (null si vale): sin visor web, visor caído en esta
     * sesión, cierre al arrancarlo la última vez o tres fallos seguidos.
     */
    fun visorNoVale(context: Context): String? {
        if (visorCaido) return "el visor web se cerró en esta sesión"
        if (Aparato.si("trailer_arrancando", false)) return "el visor web cerró la app al arrancar"
        if ((Aparato.texto("trailer_fallos", "0").toIntOrNull() ?: 0) >= 3) return "falló tres veces seguidas"
        return try {
            if (WebView.getCurrentWebViewPackage() == null) "sin visor web" else null
        } catch (e: Throwable) { "sin visor web" }
    }

    /** Marca que un visor está arrancando ([arrancando]) o ya arrancó / se cayó. */
    fun marcarArranque(context: Context, arrancando: Boolean) {
        Aparato.poner("trailer_arrancando", arrancando)
    }

    fun apuntarBien() { Aparato.poner("trailer_fallos", 0) }

    fun apuntarFallo(actividad: Activity) {
        val fallos = (Aparato.texto("trailer_fallos", "0").toIntOrNull() ?: 0) + 1
        Log.w("PlayerStream", "Tráiler: no se pudo ver aquí (${fallos}ª vez) en ${actividad.localClassName}")
        Aparato.poner("trailer_fallos", fallos)
    }

    fun apuntarUnSoloVideo() { Aparato.poner("trailer_un_solo_video", true) }

    fun estaCaida(vista: WebView): Boolean = vista in caidas

    /** Suelta el visor de fondo si lo hay; true si había uno. */
    fun soltarFondoSiHay(): Boolean {
        if (deFondo == null) return false
        liberarDeFondo()
        return true
    }

    /** Destruye el visor de fondo y olvida su página. */
    fun liberarDeFondo() {
        val v = deFondo ?: return
        deFondo = null; paginaLista = false; pendiente = null; enBlanco = false
        vivas.remove(v)
        destruir(v)
    }

    /** Deja listo un visor de fondo en blanco para que el primer tráiler de portada arranque antes. */
    fun precalentar(actividad: Activity) {
        if (deFondo != null) return
        enBlanco = true
        deFondo = vista(actividad, url("", ""), true) { aviso ->
            if (aviso == "carga" || aviso == "listo") {
                paginaLista = true
                pendiente?.let { p -> pendiente = null; enBlanco = false; deFondo?.loadUrl(p) }
            }
        }
    }

    /** Atrás en el tráiler: pide por dónde iba y se lo da a [alCerrar] (null si no se sabe). */
    fun atras(vista: WebView, alCerrar: (Double?) -> Unit) {
        if (estaCaida(vista)) { alCerrar(null); return }
        vista.evaluateJavascript("(function(){try{return player.getCurrentTime()}catch(e){return null}})()") { r ->
            alCerrar(r?.toDoubleOrNull())
        }
    }

    /** La actividad vuelve: los visores siguen. */
    fun alVolver() {
        for (v in vivas.toList()) { v.onResume(); v.resumeTimers() }
    }

    /** La actividad se va al fondo: los visores se paran. */
    fun alIrse() {
        for (v in vivas.toList()) { v.onPause(); v.pauseTimers() }
    }

    /** La actividad se destruye: se destruyen todos los visores. */
    fun alDestruirse(actividad: Activity) {
        liberarDeFondo()
        for (v in vivas.toList()) if (v.context === actividad) { vivas.remove(v); destruir(v) }
    }

    private fun destruir(v: WebView) {
        v.stopLoading(); v.onPause(); v.destroy()
    }
}
