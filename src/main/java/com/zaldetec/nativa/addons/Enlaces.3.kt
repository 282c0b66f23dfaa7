package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.datos.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Enlaces {

    /** Pone en marcha la carga de enlaces desde todos los addons montados. */
    suspend fun deLosMontados(vivo: EnVivo) {
        val addons = AddonsApp.activos()
        // With no addons, empezar and contar are never called.
        if (addons.isEmpty()) return
        val pedido = pedidoDe(vivo)
        for (app in addons) {
            val addonId = app.nombre
            withContext(Dispatchers.Main) { empezar(vivo, addonId) }
            try {
                // One set per addon, shared by the partial callbacks and the final call below.
                val vistos = HashSet<String>()
                val telegram = AddonsApp.telegramDe(app)
                val todos = app.enlaces(pedido, telegram) { parcial ->
                    deLosMontadosMeter(vistos, app, addonId, vivo, parcial, false)
                }
                val conUrl = ArrayList<JSONObject>()
                val sinUrl = ArrayList<JSONObject>()
                // optString gives "" for a missing url, so those entries also go to sinUrl.
                for (c in todos) if (c.optString("url").length > 0) conUrl.add(c) else sinUrl.add(c)
                val taquilla = sinUrl.mapNotNull { extraDe(it, addonId) }
                if (taquilla.isNotEmpty()) {
                    withContext(Dispatchers.Main) { agregar(taquilla, vivo) }
                }
                val metidos = deLosMontadosMeter(vistos, app, addonId, vivo, conUrl, true)
                Log.i("PlayerStream", "Enlaces de $addonId: ${conUrl.size} del addon, $metidos pasan los filtros")
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                Log.w("PlayerStream", "Enlaces de $addonId: ${e.message}")
                withContext(Dispatchers.Main) { fallo(vivo, addonId, e) }
            } finally {
                // El fin de la carga de cada addon se marca siempre, también tras un error.
                withContext(Dispatchers.Main) { contar(vivo, addonId) }
            }
        }
    }

}
