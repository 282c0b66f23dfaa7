/*
 * Decrypts the synced secret settings with the saved account's llave and merges them into the
 * local "comunes" store. It returns early unless there is a saved account with a non-empty llave
 * and a stored sincro copy that holds ajustes. The store is written, and listeners are told about
 * "ajustes" on the main thread, only when some key was removed or replaced.
 */
package com.zaldetec.nativa.datos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sincroAlTenerLlave() {
        val cuenta = Cuenta.guardada() ?: return
        val llave = cuenta.optString("llave").takeIf { it.isNotEmpty() } ?: return
        val ajustes = (Datos.leer("sincro").optJSONObject("copia") ?: return).optJSONObject("ajustes") ?: return
        val pendientes = LlaveDeLaCuenta.de(cuenta.optString("usuario").takeIf { it.isNotEmpty() })
        Datos.vaciar("comunes")
        val comunes = Datos.leerSiSePuede("comunes") ?: return
        var algo = false
        for (clave in Sincro.SECRETOS) {
            if (clave == "addons_cifrados") continue
            val v = ajustes.optJSONObject(clave) ?: continue
            // A pending local change stamped later than the synced value wins, so the synced value
            // is skipped. With no pending entry the mark is 0, and equal stamps let the synced
            // value through.
            val marca = pendientes[clave]?.cuando ?: 0L
            if (marca > Sincro.cuandoDe(v)) continue
            val cifrado = v.opt("valor")
            // A missing or null "valor" removes the key from comunes.
            if (cifrado == null || cifrado == JSONObject.NULL) {
                if (comunes.has(clave)) { comunes.remove(clave); algo = true }
                continue
            }
            val guardado = cifrado as? String ?: continue
            val claro = Cuenta.abrir(llave, guardado)
            // Values that ReglasLlave judges unopenable with this llave are reported to
            // LlaveDeLaCuenta and never stored.
            if (ReglasLlave.noSeAbre(llave, cifrado, claro)) {
                LlaveDeLaCuenta.noSeAbre(clave, guardado); continue
            }
            if (claro == null) continue
            if (Sincro.canon(comunes.opt(clave)) == Sincro.canon(claro)) continue
            comunes.put(clave, claro); algo = true
        }
        if (!algo) return
        // Listeners are notified only after the write succeeds.
        if (!Datos.guardarYa("comunes", comunes, true)) return
        withContext(Dispatchers.Main) { Sincro.alLlegar?.invoke(setOf("ajustes")) }
    }
