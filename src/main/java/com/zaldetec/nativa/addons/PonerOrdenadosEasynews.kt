/*
 * Puts each enlace into v, in the order Enlaces.ordenar returns them.
 */
package com.zaldetec.nativa.addons

fun guardarEnlaces(lista: List<Enlace>, v: Enlaces.EnVivo) {
    for (r in Enlaces.ordenar(lista)) v.poner(r)
}
