package com.zaldetec.nativa.datos

/**
 * TresVias: para cada clave de una fusion a tres (base, mio, suyo) elige de donde sale su valor:
 *   * 'm' si lo mio difiere de la base y lo mio tiene la clave;
 *   * 'a' si lo mio es igual a la base y lo suyo tiene la clave.
 * Las claves sin eleccion no aparecen en el resultado.
 */
object TresVias {

    fun elegir(base: Map<String, String>, mio: Map<String, String>, suyo: Map<String, String>): Map<String, Char> {
        val eleccion = LinkedHashMap<String, Char>()
        // Keys repeat across the maps; each keeps its first position, in suyo, mio, base order.
        for (k in suyo.keys + mio.keys + base.keys) {
            // A key absent from both mio and base counts as unchanged; a key base has but mio
            // dropped gets no entry.
            if (mio[k] != base[k]) {
                if (mio.containsKey(k)) eleccion[k] = 'm'
                continue
            }
            if (suyo.containsKey(k)) eleccion[k] = 'a'
        }
        return eleccion
    }
}
