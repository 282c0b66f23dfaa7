package com.zaldetec.nativa.reproductor

import com.zaldetec.nativa.datos.Ajustes

/** Recuerda por id el último audio y subtítulo elegidos, guardados en [Ajustes] bajo [CLAVE],
 *  y decide qué pista volver a setear cuando cargan los tracks. */
object Recordadas {
    /** Clave guardada en Ajustes. */
    const val CLAVE = "pistas_recordadas"

    /** El audio recordado: grupo, índice, idioma y nombre de la pista. */
    class Audio(val g: Int, val i: Int, val l: String, val n: String)

    /** Lo recordado de un id: cuándo ([c], en segundos), el audio y el subtítulo. */
    class Recordado(val c: Long, val a: Audio?, val s: Sub?)

    /** El subtítulo recordado. [t] es "archivo", "addon" o "ninguno"; [h] es la huella de la URL de un
     *  addon y [cap] el capítulo donde se eligió. */
    class Sub(
        val t: String,
        val g: Int = -1,
        val i: Int = -1,
        val l: String = "",
        val f: Boolean = false,
        val n: String = "",
        val h: String = "",
        val cap: String = "",
    )

    // --- límites de lo guardado ---
    const val TOPE = 120
    const val BYTES = 40000

    // --- json sobre mapas genéricos ---
    private fun json(v: Any?): String = when (v) {
        null -> "null"
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { "${json(it.key.toString())}:${json(it.value)}" }
        is List<*> -> v.joinToString(",", "[", "]") { json(it) }
        is String -> "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        else -> v.toString() // números y booleanos van tal cual, sin comillas
    }

    // --- coerción tolerante de los valores leídos ---
    private fun s(v: Any?): String = v?.toString() ?: ""
    private fun n(v: Any?, d: Int = -1): Int =
        when (v) {
            is Number -> v.toInt()
            null -> d
            else -> v.toString().toDoubleOrNull()?.toInt() ?: d
        }
    /** true sólo para el booleano `true` o el texto "true". */
    private fun b(v: Any?): Boolean = v == true || v?.toString() == "true"

    /** Guarda en [Ajustes] la elección de [id]; una mitad en null conserva la anterior. */
    fun apuntar(id: String?, audio: Audio? = null, sub: Sub? = null) {
        if (id == null) return
        // The time is stored in seconds.
        Ajustes.poner(CLAVE, conCambio(Ajustes.get(CLAVE), id, audio, sub, System.currentTimeMillis() / 1000))
    }

    /**
     * [datos] es el mapa de recordadas; [id] el que cambia; [audio]/[sub] lo elegido (null conserva lo
     * anterior). Devuelve un mapa nuevo (no muta [datos]) con [id] al frente y el resto ordenado del más
     * reciente al más viejo; deja a lo sumo [TOPE] entradas y quita las más viejas mientras el JSON
     * supere [BYTES].
     */
    fun conCambio(
        datos: Any?, id: String, audio: Audio? = null, sub: Sub? = null, ahora: Long,
    ): Map<String, Any?> {
        val prev = (datos as? Map<*, *>) ?: emptyMap<Any?, Any?>()

        // se parte de lo que ya tenía este id
        val actual = linkedMapOf<String, Any?>()
        val anterior = prev[id] as? Map<*, *>
        if (anterior != null) {
            // The previous map is copied key by key, which is what lets a null audio or sub keep
            // the earlier choice.
            for ((k, v) in anterior) if (k != null) actual[k.toString()] = v
        }
        if (audio != null) actual["a"] = aMapa(audio)
        if (sub != null) actual["s"] = aMapa(sub)
        // The time is refreshed on every call, even when both halves are null, so this id counts
        // as the most recent.
        actual["c"] = ahora

        val salida = mutableListOf<Pair<String, Any?>>()
        salida.add(id to actual)

        // el resto, sin las series enteras, del más reciente al más viejo
        val resto = prev.entries
            .filter { (k, v) -> k != null && k.toString() != id && !esDeSerieEntera(k.toString()) && v is Map<*, *> }
            .sortedByDescending { (_, r) -> ((r as Map<*, *>)["c"] as? Number)?.toLong() ?: 0L }
        for ((k, r) in resto) salida.add(k.toString() to r)

        val mapa = salida.take(TOPE).toMutableList()

        // recorte por tamaño, empezando por la más vieja
        while (
            mapa.size > 1 &&
            json(mapa.toMap()).length > BYTES
        ) mapa.removeAt(mapa.size - 1)
        val out = linkedMapOf<String, Any?>()
        for ((k, v) in mapa) out[k] = v
        return out
    }

    /** Un id "tv/..." sin ':' es de la serie entera, no de un capítulo. */
    fun esDeSerieEntera(id: String): Boolean =
        id.startsWith("tv/") && ':' !in id

    /** Lo recordado para [id] en [Ajustes], o null. */
    fun de(id: String?): Recordado? = recordadoDe(Ajustes.get(CLAVE), id)

    /** Lee lo recordado para [id] en el mapa [datos]; null si no hay o si es una serie entera. */
    fun recordadoDe(datos: Any?, id: String?): Recordado? {
        if (id == null || esDeSerieEntera(id)) return null
        val r = (datos as? Map<*, *>)?.get(id) as? Map<*, *> ?: return null
        val audio = (r["a"] as? Map<*, *>)?.let {
            Audio(n(it["g"]), n(it["i"]), s(it["l"]), s(it["n"]))
        }
        val sub = (r["s"] as? Map<*, *>)?.let {
            Sub(s(it["t"]), n(it["g"]), n(it["i"]), s(it["l"]), b(it["f"]), s(it["n"]), s(it["h"]), s(it["cap"]))
        }?.takeIf { it.t == "archivo" || it.t == "addon" || it.t == "ninguno" }
        return Recordado((r["c"] as? Number)?.toLong() ?: 0L, audio, sub)
    }

    fun aMapa(a: Audio): Map<String, Any?> = mapOf(
        "g" to a.g, "i" to a.i,
        "l" to a.l, "n" to a.n,
    )

    fun aMapa(s: Sub): Map<String, Any?> =
        when (s.t) {
            "archivo" -> mapOf(
                "t" to s.t, "g" to s.g, "i" to s.i,
                "l" to s.l, "f" to s.f, "n" to s.n,
            )

            // `cap` sólo si se conoce el capítulo
            "addon" -> buildMap {
                put("t", s.t)
                put("l", s.l)
                put("f", s.f)
                put("n", s.n)
                put("h", s.h)
                // When cap is omitted it reads back as "", which turns off the fingerprint match.
                if (s.cap.isNotEmpty()) put("cap", s.cap)
            }

            else -> mapOf("t" to s.t)
        }

    // --- conversiones entre la pista elegida y lo recordado ---

    /** El nombre del idioma de la pista; si falta, el código crudo (salvo "und"), y si no "Sin idioma". */
    fun idiomaDe(p: Pista): String =
        if (p.nombreIdioma.isNotEmpty()) p.nombreIdioma
        else if (p.idioma.isNotEmpty() && p.idioma != "und") p.idioma
        else "Sin idioma"

    /** Igualdad de idiomas, salvo que "Español" y "Latino" valen uno por el otro. */
    fun esDeMiIdioma(trae: String, elegido: String): Boolean =
        if (elegido == "Español" || elegido == "Latino") trae == "Español" || trae == "Latino"
        else trae == elegido

    /** ¿El subtítulo de fuera es forzado? Se mira su texto. */
    fun fuerzaFuera(sf: SubFuera): Boolean = RecordadasKt.FORZADOS_FUERA.containsMatchIn(sf.texto)

    /** Huella corta de una URL de sub (FNV-1a de 32 bits en base 36). */
    fun huella(s: String): String {
        var h = 0x811C9DC5L // base de FNV-1a
        val p = 0x01000193L
        // Masking after every step keeps the hash within 32 bits, so the Long stays non-negative
        // and the base-36 text has no sign. Each UTF-16 char is mixed in as one unit, not per
        // byte.
        for (c in s) h = ((h xor c.code.toLong()) * p) and 0xFFFFFFFFL
        return h.toString(36)
    }

    fun recordarAudio(p: Pista): Audio = Audio(p.grupo, p.indice, idiomaDe(p), p.nombre)

    /** El sub a recordar: el de fuera si hay, si no la pista del video, y si no "ninguno". */
    fun recordarSub(choice: Pista?, fuera: SubFuera?, capDueño: String?): Sub =
        if (fuera != null) Sub(
            t = "addon",
            l = fuera.idioma,
            f = fuerzaFuera(fuera),
            n = fuera.texto,
            h = huella(fuera.url),
            cap = capDueño ?: "",
        )
        else if (choice != null) Sub(
            t = "archivo",
            g = choice.grupo,
            i = choice.indice,
            l = idiomaDe(choice),
            f = choice.forzada,
            n = choice.nombre,
        )
        else Sub(t = "ninguno")

    /** La pista de audio que corresponde a [audio]: del mismo idioma (preferidas las que se pueden usar),
     *  por grupo, índice y nombre, luego sólo por nombre, y si no la primera. */
    fun audioRecordado(pistas: List<Pista>, audio: Audio?): Pista? {
        if (audio == null) return null
        val delIdioma = pistas.filter { it.tipo == "audio" && idiomaDe(it) == audio.l }
        // With no track in the remembered language, nothing is chosen instead of some other
        // language.
        if (delIdioma.isEmpty()) return null
        // Usable tracks are preferred, but if none is usable the whole language still applies.
        val candidatas = delIdioma.filter { it.sePuede }.ifEmpty { delIdioma }
        return candidatas.firstOrNull {
            it.grupo == audio.g && it.indice == audio.i && it.nombre.equals(audio.n, ignoreCase = true)
        } ?: candidatas.firstOrNull { it.nombre.equals(audio.n, ignoreCase = true) }
            ?: candidatas.first()
    }

    /** El sub de fuera del [idioma] pedido con la misma forma (forzado o no); para "Latino" vale "Español". */
    fun fueraQueCasa(fueras: List<SubFuera>, idioma: String, forzados: Boolean): SubFuera? {
        val candidatas = fueras.filter { fuerzaFuera(it) == forzados }
        return candidatas.firstOrNull { it.idioma == idioma }
            ?: if (idioma == "Latino") candidatas.firstOrNull { it.idioma == "Español" } else null
    }

    /** Resuelve el sub recordado contra las pistas del video y las de fuera:
     *   `null`                → nada que aplicar
     *   `SubElegido.Ninguno`  → apagar los subs
     *   `SubElegido.Esperar`  → faltan las de fuera ([fueras] null)
     *   `SubElegido.DelVideo` → una pista del video
     *   `SubElegido.DeFuera`  → un sub de fuera, por huella si [cap] es el mismo capítulo, o por idioma+forma */
    fun subRecordado(pistas: List<Pista>, fueras: List<SubFuera>?, sub: Sub?, cap: String?): SubElegido? {
        if (sub == null) return null
        if (sub.t == "ninguno") return SubElegido.Ninguno
        val delVideo = pistas.filter {
            it.tipo == "subtitulos" && it.sePuede && idiomaDe(it) == sub.l && it.forzada == sub.f
        }
        val deFuera = (fueras ?: emptyList()).filter { it.idioma == sub.l && fuerzaFuera(it) == sub.f }
        if (sub.t == "archivo") {
            val pista = delVideo.firstOrNull {
                it.grupo == sub.g && it.indice == sub.i && it.nombre.equals(sub.n, ignoreCase = true)
            } ?: delVideo.firstOrNull { it.nombre.equals(sub.n, ignoreCase = true) }
                ?: delVideo.firstOrNull()
            if (pista != null) return SubElegido.DelVideo(pista)
            // For a video-file sub, a track from the video wins. External subs are only tried once
            // they are loaded.
            if (fueras == null) return SubElegido.Esperar
            return deFuera.firstOrNull()?.let { SubElegido.DeFuera(it) }
        }
        // For an addon or unknown type, wait for the external list before falling back to the
        // video's own track.
        if (fueras == null) return SubElegido.Esperar
        val porHuella =
            if (sub.cap.isNotEmpty() && sub.cap == cap) deFuera.firstOrNull { huella(it.url) == sub.h } else null
        val fuera = porHuella ?: deFuera.firstOrNull()
        if (fuera != null) return SubElegido.DeFuera(fuera)
        return delVideo.firstOrNull()?.let { SubElegido.DelVideo(it) }
    }

    /** El sub a setear según [subRecordado]. */
    sealed class SubElegido {
        object Esperar : SubElegido()
        object Ninguno : SubElegido()
        class DelVideo(val pista: Pista) : SubElegido()
        class DeFuera(val fuera: SubFuera) : SubElegido()

    }
}
