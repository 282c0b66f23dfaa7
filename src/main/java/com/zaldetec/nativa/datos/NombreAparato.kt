/*
 * Supplies a per-install identifier and a readable device name. iniciar must run first so both can
 * reach the application context. id() reloads or generates a random hex id kept in filesDir, and
 * nombre() tries system settings before modelo().
 */
package com.zaldetec.nativa.datos

import android.content.ContentResolver
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.security.SecureRandom
import java.util.regex.Pattern

object NombreAparato {

    @Volatile
    private var ctx: Context? = null

    fun iniciar(context: Context) {
        ctx = context.applicationContext
    }

    /**
     * The volatile idHecho is checked again inside the lock, so only one thread generates the id.
     * It is cached only when a context exists, so before iniciar each call returns a new random
     * value.
     */
    fun id(): String = idHecho ?: synchronized(this) {
        idHecho ?: run {
            val f = ctx?.let { File(it.filesDir, "aparato_id") }
            var v: String? = null
            try {
                if (f != null && f.exists()) {
                    val leido = f.readText().trim()
                    if (Pattern.compile("[0-9a-f]{16}").matcher(leido).matches()) v = leido
                }
            } catch (_: Exception) { v = null }
            if (v == null) {
                val buf = ByteArray(8)
                SecureRandom().nextBytes(buf)
                // Eight random bytes give 16 lowercase hex characters, the shape a stored file
                // must match to be reused.
                v = buf.joinToString("") { "%02x".format(it) }
                try { f?.writeText(v!!) } catch (_: Exception) { }
            }
            v!!.also { if (f != null) idHecho = it }
        }
    }
    @Volatile private var idHecho: String? = null

    /**
     * Exceptions and blank results become null, so the elvis chain in nombre moves on to the next
     * source.
     */
    private inline fun ContentResolver.leer(desde: ContentResolver.() -> String?): String? =
        try { desde()?.trim()?.takeIf { it.isNotEmpty() } } catch (_: Exception) { null }

    fun nombre(maxLongitud: Int = 60): String {
        val cr = ctx?.contentResolver
        val n = cr?.leer { Settings.Global.getString(this, "device_name") }
            ?: cr?.leer { Settings.Secure.getString(this, "bluetooth_name") }
            ?: modelo()
        return n.take(maxLongitud)
    }

    fun modelo(): String {
        val maker = Build.MANUFACTURER.orEmpty().trim()
            .replaceFirstChar { it.uppercase() }
        val model = Build.MODEL.orEmpty().trim()
        return when {
            model.isEmpty() -> maker.ifEmpty { "Android" }
            maker.isEmpty() -> model
            // For maker "acme" and model "Acme X1", this returns "Acme X1" rather than repeating
            // the maker.
            model.startsWith(maker, ignoreCase = true) -> model
            else -> "$maker $model"
        }
    }
}
