package com.zaldetec.nativa.datos

import org.json.JSONObject

/**
 * La lista de addons que viaja cifrada con la llave de la cuenta («addons_cifrados») y su forma de
 * antes, sin cifrar («addons»), que aún escriben las apps de antes.
 */
object AddonsCifrados {
    /** Lo más que cabe en la cuenta de una fila ya cifrada. */
    const val TOPE = 262144

    /** Avisa una sola vez de cada contenido: la misma huella seguida no vuelve a tocar. */
    class UnaVez {
        private var ultima: String? = null

        @Synchronized
        fun toca(huella: String): Boolean {
            if (huella == ultima) return false
            ultima = huella
            return true
        }
    }

    /** Lo que ocupa la fila que se manda: el valor cifrado con su cuándo. */
    fun medida(valor: String, cuando: Long): Int =
        JSONObject().put("valor", valor).put("cuando", cuando).toString().toByteArray(Charsets.UTF_8).size

    fun cabe(valor: String, cuando: Long): Boolean = medida(valor, cuando) <= TOPE

    /** [a] con lo que de [b] le falta; de un addon que está en las dos, el más nuevo según [cuandoDe]. */
    fun unir(a: List<JSONObject>, b: List<JSONObject>, cuandoDe: (Any?) -> Long): List<JSONObject> {
        val unidos = LinkedHashMap<String, JSONObject>()
        for (x in a) unidos[Sincro.claveAddon(x)] = x
        for (x in b) {
            val k = Sincro.claveAddon(x)
            val ya = unidos[k]
            if (ya == null || cuandoDe(x) > cuandoDe(ya)) unidos[k] = x
        }
        return unidos.values.toList()
    }

    /**
     * Ha llegado la lista cifrada; si la de antes es más nueva (la cambió una app de antes), vale
     * la cifrada con lo que le falte de aquélla. null: vale la cifrada tal cual.
     */
    fun queVale(cifrada: List<JSONObject>, cuandoCifrada: Long, deAntes: List<JSONObject>?, cuandoDeAntes: Long,
                cuandoDe: (Any?) -> Long): List<JSONObject>? =
        if (deAntes != null && cuandoDeAntes > cuandoCifrada) unir(cifrada, deAntes, cuandoDe) else null

    /** La primera vez que se cifra: si la lista es la misma de antes, se queda con la hora de aquélla. */
    fun horaAlPasar(lista: List<JSONObject>, deAntes: List<JSONObject>?, cuandoDeAntes: Long,
                    cuandoDe: (Any?) -> Long): Long? {
        if (deAntes == null || cuandoDeAntes <= 0) return null
        val claves = lista.map { Sincro.claveAddon(it) }.toSet()
        return cuandoDeAntes.takeIf { claves == deAntes.map { Sincro.claveAddon(it) }.toSet() }
    }

    /**
     * La lista que queda aquí al ponerse al día con la cuenta: la cifrada (con lo que falte de la de
     * antes si ésta es más nueva y distinta), o la de antes si no hay cifrada. null: nada que poner.
     */
    fun alPonerseAlDia(aqui: List<JSONObject>, cifrada: List<JSONObject>?, cuandoCifrada: Long,
                       deAntes: List<JSONObject>?, cuandoDeAntes: Long, cuandoDe: (Any?) -> Long,
                       iguales: (List<JSONObject>, List<JSONObject>) -> Boolean): List<JSONObject>? {
        if (cifrada == null) return deAntes?.takeIf { !iguales(it, aqui) }
        if (deAntes != null && cuandoDeAntes > cuandoCifrada && !iguales(deAntes, cifrada))
            return unir(cifrada, deAntes, cuandoDe)
        return cifrada
    }
}
