package com.zaldetec.nativa.datos

object ReglasComunes {
    /** Lo de [abajo] con lo de [encima] puesto encima; un null de [encima] quita la clave. */
    fun encima(abajo: Map<String, Any?>, encima: Map<String, Any?>): Map<String, Any?> =
        LinkedHashMap(abajo).apply { for ((k, v) in encima) if (v == null) remove(k) else put(k, v) }
}
