package com.zaldetec.nativa

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import com.zaldetec.nativa.datos.Aparato

private const val ACCION_FLOTANTE = "com.zaldetec.nativa.VENTANA_FLOTANTE"

fun esTele(context: Context): Boolean {
    val forzado = Aparato.valores["interfaz_tv"]
    // Only "tv" forces TV mode; any other value still falls through to detection.
    if (forzado == "tv") return true
    val uiModo = context.getSystemService(UiModeManager::class.java)
    val pm = context.packageManager
    // Any single signal is enough, so every device without a touchscreen counts as a TV.
    return uiModo?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        pm.hasSystemFeature("android.hardware.type.television") ||
        !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
}

/**
 * A phone is a non-TV whose smallest width is under 600dp, e.g. 411dp.
 */
fun esTelefono(context: Context): Boolean = !esTele(context) &&
    context.resources.configuration.smallestScreenWidthDp < 600

/** Lee la propiedad del sistema por reflexión; cualquier fallo cuenta como desactivado. */
fun pruebasPermitidas(): Boolean = try {
    Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        .invoke(null, "debug.playerstream.pruebas") == "1"
} catch (e: Throwable) {
    false
}
