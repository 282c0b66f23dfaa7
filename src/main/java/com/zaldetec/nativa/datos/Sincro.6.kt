package com.zaldetec.nativa.datos

import com.zaldetec.nativa.addons.Addons
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object Sincro {

    /** La cuenta trae una época distinta de la guardada aquí. */
    class EpocaNueva(val epoca: String) : Exception("época nueva")

    // --- unión y resolución de conflictos -----------------------------------------------------

    /** Junta una entrada de las tres copias (la de la cuenta, la de aquí y la del servidor) con
     *  [TresBandas]. Devuelve null si alguna no se puede abrir o si no se junta. */
    private fun juntarEntrada(cuenta: Any?, local: Any?, del_servidor: Any?, clave_usuario: String?): Any? {
        /**
         * An entry counts only if it is a JSONObject with a "valor" key. Anything else makes the
         * whole merge return null.
         */
        fun es(o: Any?): Boolean = o is JSONObject && o.has("valor")
        if (es(local) && es(del_servidor) &&
                (cuenta == null || cuenta == JSONObject.NULL || es(cuenta))) {
            val noSeJunta = TresBandas.NO_SE_JUNTA
            var cifrada = false
            // Saca el valor en claro; si viene cifrado y no hay clave con que abrirlo, no se junta.
            fun abrir(entrada: Any?): Any? {
                val valor = (entrada as JSONObject).opt("valor")
                // A "c1:" prefix marks an encrypted value. If any one of the three copies is
                // encrypted, cifrada is set and the winner is encrypted again before it is
                // returned.
                if (valor is String && valor.startsWith("c1:")) {
                    cifrada = true
                    if (clave_usuario != null) {
                        val descifrado = Cuenta.descifrar(clave_usuario, valor)
                        if (descifrado != null) return descifrado.aKotlin()
                    }
                    return noSeJunta
                }
                return valor.aKotlin()
            }
            val antes = if (es(cuenta)) abrir(cuenta) else null
            val aqui = abrir(local)
            val alla = abrir(del_servidor)
            // abrir returns the NO_SE_JUNTA marker when an encrypted value cannot be opened, so
            // the merge only runs when all three values are readable. The check is by identity
            // with that marker.
            if (antes !== noSeJunta && aqui !== noSeJunta && alla !== noSeJunta) {
                val juntado = TresBandas.juntar(antes, aqui, alla, cuandoDe(local), cuandoDe(del_servidor)) {
                    Addons.normalizar(it)
                }
                if (juntado === noSeJunta) return null
                val ganadora = juntado.aJson()
                // Lo que llegó cifrado vuelve cifrado.
                if (cifrada) {
                    return if (clave_usuario != null) cifrar(clave_usuario, ganadora) else null
                }
                return ganadora
            }
        }
        return null
    }

    private fun listaDe(array: JSONArray?): List<JSONObject>? {
        if (array == null) return null
        // Items that are not objects are dropped. A null array gives null, which callers treat as
        // an empty list.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    // --- registro ------------------------------------------------------------------------------

    /** Deja en el registro lo que hay aquí y lo que trae la cuenta. */
    fun mirarCopia(cuenta: JSONObject, soloAqui: Set<String>, clave: String?) {
        val ahora = System.currentTimeMillis() / 1000
        val perfiles = Datos.leer("perfiles").optJSONArray("perfiles")
        Log.i("PlayerStream",
            "Sincro mira: perfiles aquí " + (0 until (perfiles?.length() ?: 0)).joinToString(", ") { i ->
                val perfil = perfiles!!.getJSONObject(i)
                perfil.optString("id") + "=" + perfil.optString("nombre") +
                        if (perfil.isNull("avatar")) "" else "(avatar)"
            } + " · solo aquí " + soloAqui)
        val perfilesCuenta = cuenta.optJSONObject("perfiles")
        if (perfilesCuenta != null) {
            Log.i("PlayerStream",
                "Sincro mira: perfiles en la cuenta " + perfilesCuenta.keys().asSequence().joinToString(", ") { id ->
                    val nombre = perfilesCuenta.optJSONObject(id)?.optString("nombre")
                    val cuando = perfilesCuenta.optJSONObject(id)?.optLong("cuando")
                    "$id=$nombre (cuando $cuando)"
                })
        }
        for (hoja in listOf("ajustes", "preferencias", "progreso", "guardados")) {
            val entradas = cuenta.optJSONObject(hoja)
            if (entradas != null) {
                // Las que han cambiado en las últimas 6 horas.
                val recientes = entradas.keys().asSequence().filter { id ->
                    val entrada = entradas.opt(id) as? JSONObject
                    // The times are in seconds, so 21600 is 6 × 3600. An entry with no "cuando"
                    // counts as 0, so it is never listed as recent.
                    ahora - (entrada?.optLong("cuando") ?: 0L) < 21600L
                }.toList()
                Log.i("PlayerStream",
                    "Sincro mira: $hoja ${entradas.length()} (de las últimas 6 h: " +
                            recientes.joinToString(", ") + ")")
            }
        }
        val cifrada = cifradaDe(cuenta, clave)
        if (cifrada != null) {
            Log.i("PlayerStream",
                "Sincro mira: addons en la cuenta (cifrada) " + cifrada.joinToString(", ") {
                    Addons.sitio(it.optString("url"))
                })
        }
        val deAntes = cuenta.optJSONObject("ajustes")?.optJSONObject("addons")?.optJSONArray("valor")
        if (deAntes != null) {
            Log.i("PlayerStream",
                "Sincro mira: addons en la cuenta (la de antes, en claro) " +
                        (0 until deAntes.length()).joinToString(", ") {
                            Addons.sitio(deAntes.optJSONObject(it)?.optString("url") ?: "")
                        })
        }
        val addonsAqui = Datos.leer("addons").optJSONArray("addons")
        if (addonsAqui != null) {
            Log.i("PlayerStream",
                "Sincro mira: addons aquí " + (0 until addonsAqui.length()).joinToString(", ") {
                    Addons.sitio(addonsAqui.optJSONObject(it)?.optString("url") ?: "")
                })
        }
    }

    // --- la época ------------------------------------------------------------------------------

    /** Guarda en [rango] la época del servidor; si ya había otra distinta, lanza [EpocaNueva]. */
    @Throws(EpocaNueva::class, JSONException::class)
    fun mirarEpoca(del_servidor: JSONObject, rango: JSONObject) {
        // If the server sends no epoch, this returns without touching rango.
        val epoca = del_servidor.optString("epoca").ifEmpty { return }
        val guardada = rango.optString("epoca")
        // A differing epoch throws before the put, so rango keeps the old one. When none was
        // stored yet, the first one is simply saved.
        if (guardada.isNotEmpty() && guardada != epoca) throw EpocaNueva(epoca)
        rango.put("epoca", epoca)
    }

    // --- enlaces y addons ----------------------------------------------------------------------

    /** Si [otro] no tiene fuente, vale cualquiera; si no, misma fuente y, por clave de archivo
     *  cuando las dos la tienen, o por fichero y peso. */
    fun mismoEnlace(uno: JSONObject, otro: JSONObject?): Boolean {
        // With no other link, or one without "fuente", any link matches.
        if (otro == null || otro.optString("fuente").length == 0) return true
        if (uno.optString("fuente") != otro.optString("fuente")) return false
        val claveArchivo = otro.optString("clave_archivo")
        // clave_archivo decides only when both links have it. Otherwise "fichero" and "peso" must
        // both match, and missing values count as equal empty strings.
        if (claveArchivo.length > 0 && uno.optString("clave_archivo").length > 0) {
            return uno.optString("clave_archivo") == claveArchivo
        }
        return uno.optString("fichero") == otro.optString("fichero") &&
                uno.optString("peso") == otro.optString("peso")
    }

    suspend fun pedir(metodo: String, ruta: String, cuerpo: JSONObject?, token: String) =
        Cuenta.pedirConToken(metodo, ruta, cuerpo, token)

    /** Pone al día la lista de addons de aquí con la cifrada de la cuenta. Devuelve true si cambió. */
    @Throws(JSONException::class)
    fun ponerseAlDia(cuenta: JSONObject, clave: String?): Boolean {
        val ajustes = cuenta.optJSONObject("ajustes") ?: return false
        val guardado = Datos.leer("addons")
        val aqui = listaDe(guardado.optJSONArray("addons")) ?: emptyList()
        val nueva = AddonsCifrados.alPonerseAlDia(aqui, cifradaDe(cuenta, clave),
            cuandoDe(ajustes.opt("addons_cifrados")), deAntesDe(cuenta), cuandoDe(ajustes.opt("addons")),
            ::cuandoDe, ::iguales) ?: return false
        // Nothing is written when the result equals the local list, and false is returned.
        if (iguales(nueva, aqui)) return false
        // The stored object is reparsed into a new one, so the other keys are kept and only
        // "addons" is replaced before saving.
        val datos = JSONObject(guardado.toString()).put("addons", JSONArray(nueva))
        Datos.guardarYa("addons", datos, true)
        Log.i("PlayerStream",
            "Sincro: la lista de addons, con la cifrada de la cuenta (" + aqui.size + " aquí → " + nueva.size + ")")
        return true
    }

}
