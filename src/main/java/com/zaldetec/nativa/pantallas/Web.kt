package com.zaldetec.nativa.pantallas

import android.content.Intent
import android.net.Uri
import com.zaldetec.nativa.ui.App

/** Abre [url] en el navegador del aparato; si no lo hay, lo avisa. */
fun abrirWeb(app: App, url: String) {
    val actividad = app.actividad ?: return
    try {
        actividad.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        app.avisar("No hay un navegador con que abrir $url", true)
    }
}

/** La dirección sin el «https://» (o «http://») del principio. */
fun sinHttps(url: String): String = url.removePrefix("https://").removePrefix("http://")
