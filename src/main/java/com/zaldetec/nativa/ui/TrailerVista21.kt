/*
 * Runs the trailer web view. It serves the trailer page from memory, can route YouTube embed GETs
 * through Trailer.conGuiones, reports failed critical requests and a lost render process through
 * alAviso, and blocks main-frame navigation away from the page. Instances with fondo set skip the
 * network warnings and do not stamp Trailer.redGrande. A lost render process clears state shared
 * on the Trailer object: the view moves from vivas to caidas, and the background fields are reset
 * when it was deFondo.
 */
package com.zaldetec.nativa.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zaldetec.nativa.datos.Log

public class TrailerVista21 : WebViewClient {
    private val sinGuionAlEmpezar: Boolean

    private val alAviso: Function1<String, Unit>

    private val html: String

    private val fondo: Boolean

    private val visor: WebView

    public constructor( fondo: Boolean, html: String,
                        sinGuionAlEmpezar: Boolean,
                        visor: WebView, alAviso: Function1<String, Unit>) {
        this.fondo = fondo;
        this.html = html;
        this.sinGuionAlEmpezar = sinGuionAlEmpezar;
        this.visor = visor;
        this.alAviso = alAviso;
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError)
    {
        if (TrailerRed.registrar) { Log.i ("PlayerStream", "Tráiler red: fallo ${error.errorCode} ${error.description} en ${request.url.toString().take(120)}") }
        // A warning is sent only for a foreground view, a request Trailer.critica accepts, and an
        // error code listed in FALLOS_DE_RED; every other failure is only logged.
        if (!fondo && Trailer.critica(request.url)
          && Trailer.FALLOS_DE_RED.contains(error.errorCode)) {
                val aviso = "sin red ${request.url.host} ${error.errorCode}"
                // Posting to the view's thread runs the callback after this method returns, on the
                // UI thread.
                visor.post { alAviso(aviso) }
                }

    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse)
    {
        if (TrailerRed.registrar) { Log.i ("PlayerStream", "Tráiler red: HTTP ${errorResponse.statusCode} en ${request.url.toString().take(120)}") }
    }

    /**
     * Android puede cerrar el proceso del visor (por un fallo, o por memoria o una actualización). La app sigue:
     * el visor se da por caído y se avisa con "cerrar".
     */
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail): Boolean
    {
        Log.w("PlayerStream", "Tráiler${ if (fondo) " (fondo)" else "" }: el visor web se ha cerrado (" +
                (if (detail.didCrash()) "fallo" else "Android lo cerró: memoria o actualización") +
                "); la app sigue")
        Trailer.visorCaido = true
        Trailer.caidas.add(view)
        Trailer.vivas.remove(view)
        // The background fields are reset only when the lost view is the background one, so a lost
        // foreground view leaves them untouched.
        if (view === Trailer.deFondo) {
        Trailer.deFondo = null
        Trailer.paginaLista = false
        Trailer.pendiente = null
        Trailer.enBlanco = false }
        Trailer.marcarArranque(view.context, false)
        // Any exception thrown by the callback is swallowed, so a failing "cerrar" handler cannot
        // escape the main looper.
        Handler(Looper.getMainLooper()).post {
            try {
                alAviso("cerrar")
            } catch (e: Exception) {
                // se ignora cualquier fallo del aviso
            }
        }
        // Returning true tells the WebView that the app handled the loss, so the app process is
        // not ended with the renderer.
        return true
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest): WebResourceResponse?
    {
        // Every foreground request refreshes this timestamp; shouldInterceptRequest runs off the
        // UI thread.
        if (!fondo) { Trailer.redGrande = SystemClock.uptimeMillis() }
        // Only this exact host and path get the in-memory page; any other path on this host falls
        // through to a normal load.
        if (request.url.host == "appassets.androidplatform.net") {
            if (request.url.path == "/trailer.html") {
                return WebResourceResponse(
                    "text/html", "utf-8",
                    html.toByteArray(charset = Charsets.UTF_8).inputStream())
            }

        }

        // A null host or path becomes an empty string, so the check fails without a null
        // dereference.
        if (sinGuionAlEmpezar && request.method == "GET"
                && TrailerRed.esDeYouTube(request.url.host ?: "")
                    && (request.url.path ?: "").startsWith("/embed/")) {
            return Trailer.conGuiones(request) }

        return null
    }

    /**
     * True cancels the navigation. For example, a main-frame load of an https page is blocked,
     * while iframe loads, about: pages and the local trailer page go ahead.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest): Boolean { return request.isForMainFrame
                    && request.url.scheme != "about"
                        && request.url.host != "appassets.androidplatform.net" }
}
