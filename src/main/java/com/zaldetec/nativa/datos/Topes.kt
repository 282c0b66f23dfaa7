package com.zaldetec.nativa.datos

/** Mapas con tope. */
object Topes {
    /** Un mapa que guarda como mucho [n] entradas: al pasarse, sale la usada hace más tiempo. */
    fun <K, V> masUsados(n: Int): MutableMap<K, V> =
        java.util.Collections.synchronizedMap(object : LinkedHashMap<K, V>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > n
        })
}
