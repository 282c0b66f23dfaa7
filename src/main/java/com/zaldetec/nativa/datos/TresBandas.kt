package com.zaldetec.nativa.datos

import kotlin.math.floor

/** Fusion a tres bandas (base, lo nuestro, lo suyo) de valores tipo JSON: mapas, listas y escalares. */
object TresBandas {
    /** Centinela: [juntar] no sabe juntar estos valores. */
    val NO_SE_JUNTA: Any = Any()

    // centinela interno: la clave no esta.
    private val FALTA = Any()

    /**
     * TresBandas.canon(v): forma canonica de un valor para comparar dos valores por su contenido.
     * Los mapas salen con las claves ordenadas, y un numero sin decimales sale como entero
     * (un Int 2 y un Double 2.0 dan los dos "2").
     */
    fun canon(v: Any?): String = when (v) {
        null -> "null"
        is Map<*, *> -> v.keys.map { it.toString() }.sorted().joinToString(",", "{", "}") { "$it:${canon(v[it])}" }
        is List<*> -> v.joinToString(",", "[", "]") { canon(it) }
        is Number -> { val d = v.toDouble(); if (d == floor(d) && !d.isInfinite()) d.toLong().toString() else d.toString() }
        is String -> "\"$v\""
        else -> v.toString()
    }

    private fun igual(a: Any?, b: Any?): Boolean {
        // FALTA matches only itself, so a missing key never equals a key holding null, whose canon
        // is "null".
        if (a !== FALTA && b !== FALTA) return canon(a) == canon(b)
        return a === b
    }

    // La clave ("url" o "id") con la que se reconoce cada elemento: todas son listas de mapas que la tienen no vacia.
    private fun porQueSeReconoce(listas: List<Any>): String? {
        if (!listas.all { it is List<*> }) return null
        val todos = listas.flatMap { it as List<*> }
        if (todos.isEmpty() || todos.any { it !is Map<*, *> }) return null
        // "url" is tried before "id"; one element lacking the key, or with an empty value, rules
        // that key out.
        for (k in listOf("url", "id")) if (todos.all { val v = (it as Map<*, *>)[k]; v != null && v.toString().isNotEmpty() }) return k
        return null
    }

    // Si solo un lado cambio respecto a la base gana ese lado; si cambiaron los dos se intenta juntar
    // (si [juntable]) y si no gana el de crono mayor (lo nuestro si empatan).
    private fun uno(
        base: Any?,
        nuestro: Any?,
        suyo: Any?,
        cronoNuestro: Long,
        cronoSuyo: Long,
        juntable: Boolean,
        normalizar: (String) -> String,
    ): Any? {
        // Checked first so an identical change on both sides is kept without conflict.
        if (igual(nuestro, suyo)) return nuestro
        if (igual(nuestro, base)) return suyo
        if (igual(suyo, base)) return nuestro
        if (juntable && nuestro !== FALTA && suyo !== FALTA) {
            // A missing base is passed as null, which juntar treats as an empty map.
            val m = juntar(if (base === FALTA) null else base, nuestro, suyo, cronoNuestro, cronoSuyo, normalizar)
            if (m !== NO_SE_JUNTA) return m
        }
        return if (cronoNuestro >= cronoSuyo) nuestro else suyo
    }

    /**
     * juntar(base, nuestro, suyo): mapas clave a clave, y listas de mapas elemento a elemento por "url" o "id"
     * (las "url" pasan por [normalizar]). Devuelve [NO_SE_JUNTA] si no sabe juntarlos.
     */
    fun juntar(base: Any?, nuestro: Any?, suyo: Any?, cronoNuestro: Long, cronoSuyo: Long, normalizar: (String) -> String): Any? {
        fun de(k: String, m: Map<*, *>): Any? = if (m.containsKey(k)) m[k] else FALTA
        fun id(clave: String, e: Any?): String {
            // A null value would become the string "null"; porQueSeReconoce only allows non-empty
            // values.
            val v = (e as Map<*, *>)[clave].toString()
            return if (clave == "url") normalizar(v) else v
        }
        fun mapa(clave: String, lista: Any?): LinkedHashMap<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            // Elements sharing an id collapse into one, and the last of them wins.
            if (lista is List<*>) for (e in lista) m[id(clave, e)] = e
            return m
        }

        // A base that is neither null nor a map skips this branch and goes on to the list check.
        if (nuestro is Map<*, *> && suyo is Map<*, *> && (base == null || base is Map<*, *>)) {
            val b = base as Map<*, *>? ?: emptyMap<Any?, Any?>()
            val clavesSuyas = suyo.keys.map { it.toString() }
            // Order: suyo's keys as they come, then keys only nuestro has.
            val orden = clavesSuyas + nuestro.keys.map { it.toString() }.filter { k -> suyo.keys.none { it.toString() == k } }
            val o = LinkedHashMap<String, Any?>()
            for (k in orden) {
                val v = uno(de(k, b), de(k, nuestro), de(k, suyo), cronoNuestro, cronoSuyo, true, normalizar)
                // A key removed on one side while the other kept the base value comes back as
                // FALTA and stays removed.
                if (v !== FALTA) o[k] = v
            }
            return o
        }
        // A null base is dropped so a merge without base can still find the key.
        val clave = porQueSeReconoce(arrayOf(base, nuestro, suyo).filterNotNull())
        if (clave != null && nuestro is List<*> && suyo is List<*>) {
            val b = mapa(clave, base)
            val n = mapa(clave, nuestro)
            val s = mapa(clave, suyo)
            val orden = s.keys.toList() + n.keys.filter { !s.containsKey(it) }
            val o = ArrayList<Any?>()
            for (k in orden) {
                // Elements are never merged field by field; if both sides changed one, the whole
                // element comes from the higher crono.
                val v = uno(de(k, b), de(k, n), de(k, s), cronoNuestro, cronoSuyo, false, normalizar)
                if (v !== FALTA) o.add(v)
            }
            return o
        }
        return NO_SE_JUNTA
    }
}
