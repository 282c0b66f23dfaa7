package com.zaldetec.nativa.datos

import com.zaldetec.nativa.tv.TvDePerfil
import org.json.JSONArray
import org.json.JSONObject

/**
 * El cuerpo compartido: los datos que la cuenta sincroniza.
 */
object Sincro {

    /** Las tablas del cuerpo. */
    internal val TABLAS = listOf("perfiles", "progreso", "guardados", "ajustes", "preferencias")

    /** Lo que es de la cuenta y va en comunes: los secretos y los bots. */
    private val DE_LA_CUENTA =
        SECRETOS + setOf("bot", "otros_bots", "url_actualizaciones", "bots_fuera_de_la_comun")

    /** Los ajustes de perfil que van cifrados. */
    private val SECRETOS_DE_PERFIL = setOf("tv_fuentes", "addons_perfil")

    private val PID_VALIDO: Regex

    /**
     * La foto del cuerpo local, en la forma de las tablas, cada fila con su cuándo.
     * Con secreto ([sec]) los secretos van cifrados; sin él se deja lo que ya tiene
     * [servidor]. [borradosPostCorpus] son los perfiles borrados, que no se mandan.
     * [pendientes] recoge los ficheros que no se pudieron leer: de ellos va lo de
     * [anterior].
     */
    internal fun foto(
        servidor: JSONObject,
        anterior: JSONObject,
        sec: String?,
        borradosPostCorpus: Set<String>,
        pendientes: MutableSet<String>,
    ): Map<String, Map<String, Any?>> {
        // Lee un fichero local; si no se puede, queda anotado en faltan.
        fun fotoLeer(faltan: MutableSet<String>, fichero: String): JSONObject? {
            val leido = Datos.leerSiSePuede(fichero)
            if (leido == null) faltan.add(fichero)
            return leido
        }

        fun horaDeFoto(momento: Long, horas: JSONObject, uid: String, clave: String): Long =
            ReglasHoras.aSubir(momento, Horas.de(horas, uid, clave))

        val corpus = TABLAS.associateWith { HashMap<String, Any?>() }
        // Times are in seconds.
        val ahora = System.currentTimeMillis() / 1000
        Datos.vaciar()
        val reloj = Horas.leer()

        val perfilesEl = fotoLeer(pendientes, "perfiles")
        val perfiles = perfilesEl?.optJSONArray("perfiles") ?: JSONArray()
        val perfilesCuando = servidor.optJSONObject("perfiles") ?: JSONObject()
        val prefCuando = servidor.optJSONObject("preferencias") ?: JSONObject()
        val ajustesCuando = servidor.optJSONObject("ajustes") ?: JSONObject()
        // Los perfiles borrados en local: no se recuperan de otra parte.
        val borradosArr = Datos.leer("perfiles_borrados").optJSONArray("ids")
        val pidsLocales = borradosArr
            ?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }
            ?: emptySet()
        val pids = LinkedHashSet<String>()

        // perfiles: sobre la fila del servidor va lo local que ya figura en ella, los
        // datos básicos y lo que está activo (la edad, solo si es infantil).
        for (i in 0 until perfiles.length()) {
            val p = perfiles.getJSONObject(i)
            val pid = p.optString("id")
            if (pid in borradosPostCorpus) continue // borrado en local: no se resucita
            // The server row is copied through its text, so the put calls below never change the
            // object inside servidor.
            val fila = JSONObject((perfilesCuando.optJSONObject(pid) ?: JSONObject()).toString())
            for (campo in listOf("nombre", "avatar", "orden", "infantil", "edad", "pin_entrar", "pin_ajustes")) {
                // Only nombre, avatar and orden are always copied. Other fields go only if the
                // server row already has them or if they are switched on. edad goes when infantil
                // is true, so a false pin_entrar that the server never had is left out.
                if (p.has(campo) && (fila.has(campo) || campo in setOf("nombre", "avatar", "orden")
                        || p.optBoolean(if (campo == "edad") "infantil" else campo))
                ) {
                    fila.put(campo, p.opt(campo))
                }
            }
            // el avatar propio y los creados solo si hay algo o ya estaban en la fila
            if (!p.isNull("avatar_propio") || fila.has("avatar_propio")) {
                // When the row already had avatar_propio and the local value is missing or null,
                // JSON NULL is sent so the server value gets cleared.
                fila.put("avatar_propio", p.opt("avatar_propio") ?: JSONObject.NULL)
            }
            if ((p.optJSONArray("avatares_creados")?.length() ?: 0) > 0 || fila.has("avatares_creados")) {
                // Same rule: a row that already had the list gets an empty array rather than
                // keeping the old one.
                fila.put("avatares_creados", p.optJSONArray("avatares_creados") ?: JSONArray())
            }
            // A row with no cuando gets 0.
            if (!fila.has("cuando")) fila.put("cuando", 0)
            corpus.getValue("perfiles")[pid] = fila
            pids.add(pid)
        }

        // También los perfiles del cuerpo anterior y del servidor, salvo los borrados en local.
        val superior = listOf(anterior.optJSONObject("perfiles"), perfilesCuando)
        // Ids known only from the previous body or the server are added after the local ones, so
        // their progress, library and settings files are still read. Ids deleted locally are never
        // added.
        for (t in superior) t?.keys()?.forEach { if (it !in pids && it !in pidsLocales) pids.add(it) }

        for (pid in pids) {
            // Only ids that match PID_VALIDO are used to build file names.
            if (pid in borradosPostCorpus || !PID_VALIDO.matches(pid)) continue
            fotoLeer(pendientes, "progreso_$pid")?.let { pro ->
                for (clave in pro.keys()) {
                    // The key joins the id and the field. For example, id "a1" and key "x" give
                    // "a1|x".
                    corpus.getValue("progreso")["$pid|$clave"] = pro.opt(clave)
                }
            }
            fotoLeer(pendientes, "biblioteca_$pid")?.optJSONArray("guardados")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val g = arr.optJSONObject(i) ?: continue
                    corpus.getValue("guardados")["$pid|${g.optString("clave")}"] = JSONObject()
                        .put("tipo", g.optString("tipo"))
                        .put("tmdb", g.optString("tmdb"))
                        .put("titulo", g.optString("titulo"))
                        .put("cartel", textoONulo(g, "cartel") ?: JSONObject.NULL)
                        .put("cuando", g.optLong("cuando"))
                }
            }
            fotoLeer(pendientes, "ajustes_$pid")?.let { aj ->
                for (clave in aj.keys()) {
                    if (clave !in DE_PERFIL) continue
                    val vivo = aj.opt(clave)
                    var prev = prefCuando.optJSONObject("$pid|$clave") // la fila del servidor
                    val uid = "ajustes_$pid"
                    val hora = horaDeFoto(ahora, reloj, uid, clave)
                    if (clave in SECRETOS_DE_PERFIL) {
                        // cifrado: lo previo del servidor solo cuenta si ya va cifrado (c1:)
                        val previo = prev?.optString("valor")?.takeIf { prev != null && it.startsWith("c1:") }
                        val subir = TvDePerfil.aSubir(vivo, previo, sec, ::cifrar,
                            { llave, valor -> Cuenta.descifrar(llave, valor) }, { a, b -> canon(a) == canon(b) })
                        // Lo que pasa del tope no se manda: queda lo que había y se avisa.
                        if (clave == "addons_perfil" && subir != null && subir != previo
                            && !AddonsDePerfil.cabe(subir, hora)
                        ) {
                            Log.w("PlayerStream", "Sincro: la lista de addons del perfil "
                                + "$pid no cabe en la cuenta (${AddonsDePerfil.medida(subir, hora)} "
                                + "> 262144): no se manda")
                            // A list that is too large leaves the server row as it was, or no row
                            // at all if there was none.
                            if (prev != null) corpus.getValue("preferencias")["$pid|$clave"] = prev
                            avisarGrandeDePerfil(canon(vivo))
                            continue
                        }
                        if (subir != null) corpus.getValue("preferencias")["$pid|$clave"] = when {
                            // If the value to send equals the server value, the server row is
                            // reused and keeps its cuando.
                            subir == previo -> prev
                            else -> JSONObject().put("valor", subir).put("cuando", hora)
                        }
                    } else {
                        // lo igual al ajuste común no se manda, salvo que ya figure en el servidor
                        val viejo = ajustesCuando.optJSONObject(clave)?.opt("valor")
                        // With no server row, a value equal to the common setting is not sent. If
                        // the server already has a row, it is always sent.
                        if (prev != null || viejo == null || canon(viejo) != canon(vivo)) {
                            corpus.getValue("preferencias")["$pid|$clave"] = when {
                                prev == null || canon(prev.opt("valor")) != canon(vivo) ->
                                    JSONObject().put("valor", vivo).put("cuando", hora)
                                else -> prev // igual que lo del servidor: su cuándo manda
                            }
                        }
                    }
                }
            }
        }

        val comunes = fotoLeer(pendientes, "comunes") ?: JSONObject()
        // Los cambios de la cuenta pendientes, cada uno con su cuándo.
        val pendCifrados = if (sec != null) {
            val usuario = Cuenta.guardada()?.optString("usuario")?.takeIf { it.isNotEmpty() }
            LlaveDeLaCuenta.de(usuario)
        } else emptyMap()
        // Lo de la cuenta que hay en comunes, más la lista de addons cifrada.
        val modernos = HashMap<String, Any>()
        for (c in DE_LA_CUENTA) {
            // A key set to null in comunes is treated as missing.
            if (comunes.has(c) && !comunes.isNull(c)) modernos[c] = comunes.opt(c)
        }
        fotoLeer(pendientes, "addons")?.optJSONArray("addons")
            ?.let { modernos["addons_cifrados"] = it }

        for ((c, valor) in modernos) {
            val prev = ajustesCuando.optJSONObject(c)
            val uid = "comunes"
            val pend = pendCifrados[c]
            val hora = when {
                c == "addons_cifrados" -> horaDeFoto(ahora, reloj, "addons", "addons")
                // A pending account change is never dated later than now.
                pend != null -> minOf(ahora, pend.cuando)
                else -> horaDeFoto(ahora, reloj, uid, c)
            }
            if (c in SECRETOS) {
                // Without a secret nothing can be encrypted, so the server row is kept as it is.
                if (sec == null) { if (prev != null) corpus.getValue("ajustes")[c] = prev; continue }
                var cuando = hora
                val cifPrev = prev?.optString("valor")
                val descPrev = cifPrev?.let { Cuenta.descifrar(sec, it) }
                // addons cifrados sin fila previa: la hora sale de la lista de antes
                if (prev == null && c == "addons_cifrados") {
                    AddonsCifrados.horaAlPasar(
                        listaDe(valor as? JSONArray) ?: emptyList(), deAntesDe(anterior),
                        cuandoDe(ajustesCuando.opt("addons")), ::cuandoDe
                    )?.let { cuando = it }
                }
                // si lo previo no se descifra pero abierto es lo mismo, su cuándo manda
                if (prev != null && descPrev == null
                    && canon(Cuenta.abrir(sec, prev.optString("valor"))) == canon(valor)
                ) {
                    // The later of the two times wins, so the upload is never dated earlier than
                    // the server row.
                    cuando = maxOf(cuando, cuandoDe(prev))
                }
                val fila = when {
                    // el mismo valor: la fila queda igual, sin volver a cifrar
                    prev != null && canon(descPrev) == canon(valor) -> prev
                    else -> JSONObject().put("valor", cifrar(sec, valor)).put("cuando", cuando)
                }
                // Lo que pasa del tope no se manda: queda lo que había y se avisa.
                if (c == "addons_cifrados" && fila !== prev
                    && !AddonsCifrados.cabe(
                        fila.optString("valor"), fila.optLong("cuando"))
                ) {
                    Log.w("PlayerStream", "Sincro: la lista de addons cifrada "
                        + "no cabe en la cuenta (" + AddonsCifrados.medida(
                            fila.optString("valor"), fila.optLong("cuando"))
                        + " > 262144): "
                        + "no se manda")
                    if (prev != null) corpus.getValue("ajustes")[c] = prev
                    avisarGrande(canon(valor))
                    continue
                }
                corpus.getValue("ajustes")[c] = fila
            } else {
                corpus.getValue("ajustes")[c] = if (prev != null && canon(prev.opt("valor")) == canon(valor)) prev
                    else JSONObject().put("valor", valor).put("cuando", hora)
            }
        }
        // If no addons_cifrados row was built here (no addons file, or the list was too large with
        // no server row), the server row is kept.
        if ("addons_cifrados" !in corpus.getValue("ajustes")) {
            ajustesCuando.optJSONObject("addons_cifrados")
                ?.let { corpus.getValue("ajustes")["addons_cifrados"] = it }
        }
        // El resto de ajustes del servidor que no son de la cuenta se conserva.
        for (k in ajustesCuando.keys()) {
            // Server settings that are not account settings and were not built here are passed
            // through unchanged, cuando included.
            if (k !in DE_LA_CUENTA && k !in corpus.getValue("ajustes")) corpus.getValue("ajustes")[k] = ajustesCuando.opt(k)
        }
        if (sec == null) {
            for (s in SECRETOS) { // sin secreto se conserva lo cifrado del servidor
                if (s !in corpus.getValue("ajustes")) ajustesCuando.optJSONObject(s)?.let { corpus.getValue("ajustes")[s] = it }
            }
        }

        // Lo de los ficheros que no se pudieron leer no sale de lo local: se quita y
        // va lo del cuerpo anterior.
        val masCorpus = TABLAS.associateWith { anterior.optJSONObject(it) ?: JSONObject() }
        for (tabla in TABLAS) {
            val fila = corpus.getValue(tabla)
            // An entry whose source file could not be read is dropped, so a failed read never goes
            // out as an empty or deleted value. The entry from the previous body takes its place.
            fila.keys.removeAll { k -> ficheroDe(tabla, k) in pendientes }
            for (k in masCorpus.getValue(tabla).keys()) {
                if (ficheroDe(tabla, k) in pendientes) fila[k] = masCorpus.getValue(tabla).opt(k)
            }
        }
        return corpus
    }

}
