package com.zaldetec.nativa.datos

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// This file shows part 5 of 9 of the object Sincro. The other parts hold its remaining members.
// This part holds the sync of the remote account with this device: the remote-progress check,
// the merge of settings changed here and elsewhere at once, the profile matching and joining,
// and the merge of the stored data of one profile into another.
// Used here, declared in other parts:
//   fun canon(o: Any?): String
//   fun canonSinV(o: Any?): String
//   fun cuandoDe(o: Any?): Long
//   private fun juntarEntrada(actual: Any?, otro: Any?, nuevo: Any?, origen: String): Any?
//   fun mirarEpoca(respuesta: JSONObject, estado: JSONObject)
//   suspend fun pedir(servidor: String, ruta: String, cuerpo: JSONObject?, clave: String): Any?
object Sincro {

    class EpocaNueva(val epoca: String) : Exception("época nueva")

    /**
     * De lo traído (Trakt / Simkl) para `progreso` y pendiente de subir, devuelve lo que la
     * cuenta ya tiene cambiado desde la última revisión: clave → valor de la cuenta.
     */
    @Throws(EpocaNueva::class, JSONException::class)
    suspend fun fueraEnLaCuenta(
        servidor: String,
        clave: String,
        estado: JSONObject,
        cuenta: JSONObject,
        traido: Map<String, Map<String, Any?>>,
        cambios: Map<String, Long>
    ): Any? {
        val fuera = JSONObject()
        /**
         * When the state is marked "entera", nothing is checked against the account and an empty
         * object is returned.
         */
        if (estado.optBoolean("entera")) return fuera
        if (cambios.keys.none { it.startsWith("progreso|") }) return fuera
        val progreso = cuenta.optJSONObject("progreso") ?: return fuera

        // Sólo lo traído que aún difiere de la cuenta y no está quitado allí.
        val candidatos = LinkedHashMap<String, Any?>()
        for ((k, v) in traido["progreso"] ?: emptyMap()) {
            // A key counts only if its fetched value is non-null and it also has a pending
            // "progreso|" change.
            if (v == null || cambios["progreso|$k"] == null) continue
            // Values already equal to the account's under canonSinV are left out, so a change that
            // matches needs no request.
            if (progreso.has(k) && canonSinV(progreso.opt(k)) == canonSinV(v)) continue
            if (progreso.optJSONObject(k)?.optBoolean("fuera") == true) continue
            candidatos[k] = v
        }
        val claves = candidatos.keys
        if (claves.isEmpty()) return fuera

        /**
         * Reading starts at the stored revision, or 0 when "rev" is absent.
         */
        var desde = estado.optInt("rev")
        while (true) {
            val respuesta = pedir(servidor, "/datos?desde=$desde", null, clave) as JSONObject
            mirarEpoca(respuesta, estado)
            val entradas = respuesta.optJSONArray("entradas")
            if (entradas != null) {
                for (i in 0 until entradas.length()) {
                    val entrada = entradas.optJSONArray(i) ?: continue
                    val k = entrada.optString(1)
                    if (entrada.optString(0) == "progreso" && k in claves) {
                        // Entries are applied in the order received, so the last one for a key
                        // wins. A null value drops the key, so a later removal cancels an earlier
                        // change.
                        if (entrada.isNull(2)) fuera.remove(k) else fuera.put(k, entrada.opt(2))
                    }
                }
            }
            // If "hasta" is missing, `desde` stays the same, and only a false "mas" ends the loop.
            desde = respuesta.optInt("hasta", desde)
            if (!respuesta.optBoolean("mas")) break
        }
        if (fuera.length() > 0) {
            Log.i(
                "PlayerStream",
                "Sincro: ${fuera.length()} de lo traído de Trakt / Simkl ya cambiado en la cuenta (lo quitado de «Seguir viendo» no se pisa)"
            )
        }
        return fuera
    }

    fun iguales(a: List<JSONObject>, b: List<JSONObject>): Boolean =
        canon(JSONArray(a)) == canon(JSONArray(b))

    /**
     * Los perfiles de este aparato (de [mios]) con el mismo nombre que uno de la cuenta se
     * juntan con ése y salen de `perfiles`. Devuelve id de aquí → id de la cuenta.
     */
    @Throws(JSONException::class)
    fun juntarConLaCuenta(cuenta: JSONObject, mios: Set<String>): Map<String, String> {
        val cuentaPerfiles = cuenta.optJSONObject("perfiles") ?: JSONObject()

        // Índice en la cuenta por nombre normalizado.
        val porNombre = HashMap<String, String>() // normalizar(nombre) → id de la cuenta
        val ids = cuentaPerfiles.keys()
        while (ids.hasNext()) {
            val id = ids.next()
            val obj = cuentaPerfiles.optJSONObject(id) ?: continue
            val nombre = obj.optString("nombre").trim().lowercase(Locale.ROOT)
            // When two account profiles share a name, the first id seen keeps it. Empty names are
            // never indexed, so unnamed local profiles never match.
            if (nombre.isNotEmpty()) porNombre.putIfAbsent(nombre, id)
        }

        val localDoc = Datos.leer("perfiles")
        val locales = localDoc.optJSONArray("perfiles") ?: JSONArray()
        val localesNuevos = JSONArray()
        val remap = HashMap<String, String>()  // viejoId → id de la cuenta

        for (i in 0 until locales.length()) {
            val perf = locales.getJSONObject(i)
            val viejoId = perf.optString("id")
            val match = if (viejoId in mios) {
                // Only profiles from `mios` are matched. A match with the same id is dropped so a
                // profile is never joined into itself.
                porNombre[perf.optString("nombre").trim().lowercase(Locale.ROOT)]?.takeIf { it != viejoId }
            } else {
                null
            }

            if (match == null) {
                localesNuevos.put(perf)
            } else {
                juntarDatos(viejoId, match)
                remap[viejoId] = match
            }
        }

        if (remap.isNotEmpty()) {
            // The list is rewritten on a copy of the document, and only when something was joined.
            // The data has already been moved by juntarDatos.
            Datos.guardarYa("perfiles", JSONObject(localDoc.toString()).put("perfiles", localesNuevos), true)
        }
        return remap
    }

    /**
     * Ajustes y preferencias pendientes de subir que la cuenta también ha cambiado desde la
     * última revisión: se juntan los dos valores y se reescribe la entrada de la cola.
     */
    @Throws(EpocaNueva::class, JSONException::class)
    suspend fun juntarConLoNuevo(
        servidor: String,
        clave: String,
        estado: JSONObject,
        local: JSONObject,
        cola: JSONArray,
        origen: String
    ): Any? {
        if (estado.optBoolean("entera")) return Unit

        val pendientes = HashMap<String, Int>() // "tipo|clave" → posición en la cola
        for (i in 0 until cola.length()) {
            val entrada = cola.getJSONArray(i)
            val tipo = entrada.getString(0)
            // Only entries with a non-null value and a non-zero time in slot 3 are merged. If a
            // key is queued twice, the later position wins.
            if ((tipo == "ajustes" || tipo == "preferencias") && !entrada.isNull(2) && entrada.optLong(3) != 0L) {
                pendientes[tipo + "|" + entrada.getString(1)] = i
            }
        }
        if (pendientes.isEmpty()) return Unit

        val remotos = HashMap<String, Any?>()
        var desde = estado.optInt("rev")
        while (true) {
            val respuesta = pedir(servidor, "/datos?desde=$desde", null, clave) as JSONObject
            mirarEpoca(respuesta, estado)
            val entradas = respuesta.optJSONArray("entradas")
            if (entradas != null) {
                for (i in 0 until entradas.length()) {
                    val entrada = entradas.optJSONArray(i) ?: continue
                    val k = entrada.optString(0) + "|" + entrada.optString(1)
                    if (pendientes.containsKey(k)) {
                        // The last remote entry per key wins. A null is kept here and then skipped
                        // below, so a remote removal leaves the queued value as it is.
                        remotos[k] = if (entrada.isNull(2)) null else entrada.opt(2)
                    }
                }
            }
            desde = respuesta.optInt("hasta", desde)
            if (!respuesta.optBoolean("mas")) break
        }

        val juntados = ArrayList<String>()
        for ((k, remoto) in remotos) {
            if (remoto == null) continue
            val tipo = k.substringBefore('|')
            val nombre = k.substringAfter('|', k)
            val pos = pendientes.getValue(k)
            val mio = cola.getJSONArray(pos).opt(2)
            // `local` must hold an object for every type found in the queue, or this throws
            // JSONException.
            val actual = local.getJSONObject(tipo).opt(nombre)
            // If the remote value equals the current local value or the queued one, there is
            // nothing to merge.
            if (canon(remoto) == canon(actual) || canon(remoto) == canon(mio)) continue

            // This setting merges the two sets through AddonsDePerfil instead of juntarEntrada.
            val valor: Any = if (tipo == "ajustes" && nombre == "bots_fuera_de_la_comun") {
                val deAqui = (mio as? JSONObject)?.opt("valor")
                val deFuera = (remoto as? JSONObject)?.opt("valor")
                JSONObject(
                    AddonsDePerfil.juntarFuera(
                        AddonsDePerfil.fueraDe(aKotlin(deAqui)),
                        AddonsDePerfil.fueraDe(aKotlin(deFuera))
                    )
                )
            } else {
                // When juntarEntrada gives null, the queue entry is left untouched.
                juntarEntrada(actual, mio, remoto, origen) ?: continue
            }
            // The newer time is kept. For example, mine 1000 and remote 1500 give 1500, both
            // inside the value and in slot 3.
            val cuando = maxOf(cuandoDe(mio), cuandoDe(remoto))
            // The entry is rewritten in its own position, so the queue order does not change.
            cola.put(
                pos,
                JSONArray().put(tipo).put(nombre)
                    .put(JSONObject().put("valor", valor).put("cuando", cuando)).put(cuando)
            )
            juntados.add(nombre)
        }
        if (juntados.isNotEmpty()) {
            Log.i(
                "PlayerStream",
                "Sincro: cambiado aquí y en otro aparato a la vez, juntado: " + juntados.sorted().joinToString(", ")
            )
        }
        return Unit
    }

    /**
     * Juntar los datos del perfil [idMio] de este aparato en el [idDeCuenta] de la cuenta
     * (progreso, biblioteca y ajustes) y borrar los del primero.
     */
    @Throws(JSONException::class)
    private fun juntarDatos(idMio: String, idDeCuenta: String) {
        fun leer(clave: String) = Datos.leer(clave)

        // progreso_<id>: por cada clave gana la más reciente según cuandoDe; en empate, la de la cuenta.
        val progAcuenta = leer("progreso_${idDeCuenta}")
        val progMio = leer("progreso_${idMio}")
        val claves = progMio.keys()
        while (claves.hasNext()) {
            val k = claves.next()
            if (progAcuenta.has(k)) {
                val ts = cuandoDe(progMio.opt(k))
                val tsc = cuandoDe(progAcuenta.opt(k))
                // On equal times the account's value stays. For example, 200 against 200 keeps the
                // account's.
                if (ts > tsc) progAcuenta.put(k, progMio.opt(k))
            } else {
                progAcuenta.put(k, progMio.opt(k))
            }
        }
        // The account's data is saved before the local files are deleted, so a failure in between
        // leaves both copies rather than none.
        Datos.guardarYa("progreso_${idDeCuenta}", progAcuenta, true)

        // biblioteca_<id>: guarda una LISTA `guardados`; hago la unión por `clave`.
        val bibAcuenta = leer("biblioteca_${idDeCuenta}")
        val listaAcuenta = bibAcuenta.optJSONArray("guardados") ?: JSONArray()
        val clavesAcuenta = ArrayList<String>()
        for (i in 0 until listaAcuenta.length()) clavesAcuenta.add(listaAcuenta.optJSONObject(i)?.optString("clave") ?: continue)
        val vistas = clavesAcuenta.toMutableSet()
        val listaMia = leer("biblioteca_${idMio}").optJSONArray("guardados")
        if (listaMia != null) for (i in 0 until listaMia.length()) {
            val it = listaMia.optJSONObject(i) ?: continue
            val k = it.optString("clave")
            // `add` is false for a key already seen, so duplicates inside my list are dropped too
            // and the first one is kept.
            if (vistas.add(k)) {
                listaAcuenta.put(it)
            }
        }
        Datos.guardarYa("biblioteca_${idDeCuenta}", bibAcuenta.put("guardados", listaAcuenta), true)

        // ajustes_<id>: se añaden las claves que la cuenta no tiene; las que ya tiene no se pisan.
        val ajAcuenta = leer("ajustes_${idDeCuenta}")
        val ajMio = leer("ajustes_${idMio}")
        val ajClaves = ajMio.keys()
        while (ajClaves.hasNext()) {
            val k = ajClaves.next()
            if (!ajAcuenta.has(k)) ajAcuenta.put(k, ajMio.opt(k))
        }
        Datos.guardarYa("ajustes_${idDeCuenta}", ajAcuenta, true)

        // Borro los datos locales del id descartado.
        for (f in listOf("progreso_${idMio}", "biblioteca_${idMio}", "ajustes_${idMio}")) {
            Datos.borrar(f)
        }

        Log.i("PlayerStream", "Sincro: el perfil $idMio de este aparato, junto con el $idDeCuenta de la cuenta")
    }
}
