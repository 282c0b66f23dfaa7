package com.zaldetec.nativa.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.datos.Aparato

/** Estado del dictado: si se está pidiendo y el valor asociado al mando. */
object Dictado {
    var pendiente by mutableStateOf(false)
    var delMando by mutableStateOf(0L)

    fun fijado(): ComponentName? =
        Aparato.texto("dictado_voz", "").let {
            // An empty setting means no app is fixed; a malformed string also yields null from
            // unflattenFromString.
            if (it.isNotEmpty()) ComponentName.unflattenFromString(it) else null
        }

    /** Las apps de dictado del sistema (paquete/clase → etiqueta), sin
     *  duplicados. */
    fun losQueDictan(context: Context): List<Pair<String, String>> =
        try {
            val pm = context.packageManager
            // Keys use the "package/class" form that unflattenFromString reads back; any failure
            // returns an empty list.
            pm.queryIntentActivities(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0
            ).map { ri ->
                val a = ri.activityInfo
                "${a.packageName}/${a.name}" to ri.loadLabel(pm).toString()
            }.distinctBy { it.first }
        } catch (_: Exception) {
            emptyList()
        }
}
