package com.zaldetec.nativa.datos

import org.json.JSONObject
import java.util.Collections

/**
 * Ajustes secretos (los de Sincro.SECRETOS) que no se pueden subir cifrados con la
 * llave de la cuenta: se apuntan como pendientes y vuelven a ponerse para subir
 * cuando hay cuenta y llave. Las reglas → ReglasLlave.
 */
object LlaveDeLaCuenta {
    // Mientras se ponen los pendientes, apuntar() no hace nada.
    @Volatile
    private var poniendo = false

    private val sinAbrirDichos = Collections.synchronizedSet(HashSet<String>())

    // ¿Hay cuenta? (usuario y token, sin confirmar pendiente), junto con el JSON de la cuenta.
    private fun cuentaDeAqui() = Datos.leer("cuenta").let {
        val con = it.optString("usuario").isNotEmpty() && it.optString("token").isNotEmpty() &&
            !it.has("confirmar")
        con to it
    }

    /** Apunta como pendiente o quita un ajuste secreto, según ReglasLlave.pendienteAlGuardar. */
    fun apuntar(clave: String, valor: Any?) {
        if (poniendo || clave !in Sincro.SECRETOS || clave == "addons_cifrados") return
        try {
            val (conCuenta, cuentaJson) = cuentaDeAqui()
            val llaveB64 = cuentaJson?.optString("llave")?.ifEmpty { null }
            val pend = leer()
            if (ReglasLlave.pendienteAlGuardar(conCuenta, llaveB64)) {
                // «cuando» is in seconds, e.g. 1700000000123 ms becomes 1700000000.
                pend[clave] = ReglasLlave.Pendiente(
                    valor, System.currentTimeMillis() / 1000,
                    usuario = if (conCuenta) cuentaJson?.optString("usuario") else null,
                )
                Log.i("PlayerStream", "Llave: «$clave» pendiente de subir (sin ${if (conCuenta) "la llave" else "cuenta"})")
            } else if (pend.remove(clave) == null) return // nada que quitar
            guardar(pend)
        } catch (e: Exception) {
            Log.w("PlayerStream", "Llave: no se ha podido apuntar lo pendiente: ${e::class.java.simpleName}")
        }
    }

    /** Apunta lo rescatado (valor y «cuando»), sin pisar lo que ya estaba pendiente. */
    fun apuntarRescatados(claros: Map<String, Pair<*, Long>>, usuario: String?) {
        try {
            val pend = leer()
            // What is already pending wins. Rescued values only fill keys that are absent.
            claros.forEach { (clave, par) ->
                if (clave !in pend) pend[clave] = ReglasLlave.Pendiente(par.first, par.second, usuario)
            }
            guardar(pend)
        } catch (e: Exception) {
            Log.w("PlayerStream", "Llave: no se ha podido apuntar lo rescatado: ${e::class.java.simpleName}")
        }
    }

    /** Lo pendiente que es de este usuario (ReglasLlave.esDe). */
    fun de(usuario: String?): Map<String, ReglasLlave.Pendiente> {
        val pend = leer()
        return pend.filterValues { ReglasLlave.esDe(it, usuario) }
    }

    fun guardar(pend: Map<String, ReglasLlave.Pendiente>) {
        Datos.guardarYa("llave_pendientes", ReglasLlave.aJsonPendientes(pend), true)
    }

    fun leer(): MutableMap<String, ReglasLlave.Pendiente> =
        ReglasLlave.pendientesDe(Datos.leer("llave_pendientes"), Sincro.SECRETOS).toMutableMap()

    /** Tras bajar la cuenta: lo pendiente de este usuario que la cuenta ya tiene con un
     *  «cuando» igual o más nuevo se quita de lo pendiente. */
    fun limpiar(bajado: JSONObject, cuentaJson: JSONObject) {
        // Without a key in the account, nothing is cleaned.
        if (cuentaJson.optString("llave").isEmpty()) return
        val pend = leer()
        if (pend.isEmpty()) return
        val ajustesCuenta = bajado.optJSONObject("ajustes") ?: return
        val usuario = cuentaJson.optString("usuario").ifEmpty { null }
        var limpiados = 0
        // Iterates over a copy because entries are removed inside the loop.
        for ((clave, pendiente) in pend.entries.toList()) {
            if (!ReglasLlave.esDe(pendiente, usuario)) continue
            val enCuenta = ajustesCuenta.optJSONObject(clave)
            // A tie counts as already in the account and is removed. A missing «cuando» reads as
            // 0, so the entry stays.
            if (enCuenta == null || enCuenta.optLong("cuando") < pendiente.cuando) continue
            pend.remove(clave)
            limpiados++
        }
        if (limpiados > 0) {
            guardar(pend)
            Log.i("PlayerStream", "Llave: $limpiados pendiente(s) ya en la cuenta")
        }
    }

    /** La cuenta guarda una clave que este dispositivo no abre: se registra y se avisa,
     *  una vez por clave y sesión. No se toca la cuenta. */
    fun noSeAbre(clave: String, sesionTag: String) {
        // Only the last 24 characters of the session tag are used, so the same key is reported
        // once per session.
        val dicho = "$clave|${sesionTag.takeLast(24)}"
        if (!sinAbrirDichos.add(dicho)) return
        // Past 50 entries the set is emptied, and the current one is added back so it is not
        // reported again at once. Earlier keys may be warned about again.
        if (sinAbrirDichos.size > 50) { // tope sin fuga
            sinAbrirDichos.clear()
            sinAbrirDichos.add(dicho)
        }
        Log.w("PlayerStream", "Llave: «$clave» de la cuenta no se abre con la llave de este dispositivo (otra llave o roto): no se toca")
        Sincro.avisar?.invoke(
            "Una clave de tu cuenta no se puede abrir en este dispositivo. No se ha borrado nada; si falta, vuelve a ponerla.",
        )
    }

    /** Vuelve a poner para subir lo pendiente que gana a la cuenta (por «cuando»);
     *  lo que gana la cuenta se tira. Con conFoto, se tira también lo que no tiene usuario. */
    fun ponerPendientes(
        pend: MutableMap<String, ReglasLlave.Pendiente>,
        ajustesCuenta: Map<String, Any?>,
        llaveB64: String,
        conFoto: Boolean,
    ) {
        if (conFoto) pend.entries.removeAll { it.value.usuario == null }
        // «cuando» de cada clave pendiente en la cuenta
        val horasCuenta = HashMap<String, Long>()
        for (clave in pend.keys) {
            val enCuenta = ajustesCuenta[clave] as? JSONObject
            if (enCuenta != null) horasCuenta[clave] = enCuenta.optLong("cuando")
        }
        val (subir, tirar) = ReglasLlave.pendientesQueSuben(pend, horasCuenta, llaveB64)
        tirar.forEach { pend.remove(it) }
        if (subir.isNotEmpty()) {
            // While this flag is set, apuntar returns at once, so values being put back here are
            // not recorded as pending again; finally clears it even if a put throws.
            poniendo = true
            try {
                subir.forEach { Comunes.poner(it, pend.getValue(it).valor) }
            } finally {
                poniendo = false
            }
            Datos.vaciar("comunes")
            // Each key gets the pending «cuando», not the time of this put, so the comparison
            // against the account keeps its original order.
            subir.forEach { Horas.ponerHora("comunes", it, pend.getValue(it).cuando) }
            Log.i("PlayerStream", "Llave: lo pendiente, otra vez aquí para subir (${subir.joinToString()}); ganaba la cuenta: ${tirar.joinToString().ifEmpty { "nada" }}")
        }
        // Keys that go up stay in pend and are saved; only limpiar removes them once the account
        // holds them.
        guardar(pend)
    }
}
