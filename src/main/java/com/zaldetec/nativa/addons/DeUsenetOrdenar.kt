/*
 * Sorts lista with Enlaces.ordenar and puts each link into v after Enlaces.porLaNube. porLaNube
 * receives the enNube entry for the link's nzb, or null when there is none.
 */
package com.zaldetec.nativa.addons

internal class DeUsenetOrdenar(
    private val lista: List<Enlace>, private val v: Enlaces.EnVivo, private val enNube: Map<String, String>,
) {
    suspend operator fun invoke() {
        Enlaces.ordenar(lista).forEach { v.poner(Enlaces.porLaNube(it, enNube[it.nzb])) }
    }
}
