/*
 * Wraps one of several no-argument actions as a reusable Function0. Each constructor stores its
 * arguments in the generic slots primero, segundo and tercero, together with the flag marca, and
 * records a tipo code. When the function is invoked, it casts those slots back to their types and
 * forwards them to the matching handler.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Filtros
import com.zaldetec.nativa.catalogo.OfertaCatalogos
import com.zaldetec.nativa.pantallas.alEditarColeccion
import com.zaldetec.nativa.pantallas.alPulsarAjuste
import com.zaldetec.nativa.pantallas.alPulsarAjusteEstado
import com.zaldetec.nativa.pantallas.alPulsarColeccionApp
import com.zaldetec.nativa.pantallas.alPulsarFiltroCatalogo
import com.zaldetec.nativa.pantallas.alPulsarGrupoCatalogo
import com.zaldetec.nativa.ui.App

/** Lambda compartida: [tipo] elige la acción sin argumentos a la que se delega. */
class AccionSinArgumentosLambda(
    val tipo: Int,
    val primero: Any?,
    val segundo: Any?,
    val tercero: Any?,
    val marca: Boolean
) : Function0<Any?> {

    /**
     * Stores app in primero and conf in segundo. Tipo 6 matches no numbered branch, so invoke
     * reaches alPulsarColeccionApp through else.
     */
    constructor(conf: ColeccionConf, marca: Boolean, app: App, texto: String) :
        this(6, app, conf, texto, marca)

    constructor(filtros: Filtros, marca: Boolean, funcion: Function1<*, *>, texto: String) :
        this(2, filtros, funcion, texto, marca)

    constructor(texto: String, valor: Any?, marca: Boolean, funcion: Function0<*>) :
        this(3, texto, valor, funcion, marca)

    constructor(marca: Boolean, grupo: OfertaCatalogos.Grupo, app: App, texto: String) :
        this(1, app, grupo, texto, marca)

    /**
     * Each branch casts the slots to the types that its constructor stored. If an object is built
     * with the primary constructor and the slots do not match tipo, it fails here with
     * ClassCastException rather than at construction.
     */
    override fun invoke(): Any? {
        return when (tipo) {
            0 -> alPulsarMiLista(marca, primero as App, segundo as MiLista, tercero as Function0<*>)
            // The slot order is reversed here: segundo holds the group and primero holds the app.
            1 -> alPulsarGrupoCatalogo(marca, segundo as OfertaCatalogos.Grupo, primero as App, tercero as String)
            2 -> alPulsarFiltroCatalogo(primero as Filtros, marca, segundo as Function1<*, *>, tercero as String)
            3 -> alPulsarAjuste(primero as String, segundo, marca, tercero as Function0<*>)
            4 -> alPulsarAjusteEstado(marca, primero as App, segundo as MutableState<*>, tercero as MutableIntState)
            5 -> alEditarColeccion(marca, primero as ColeccionConf, segundo as String, tercero as String)
            else -> alPulsarColeccionApp(segundo as ColeccionConf, marca, primero as App, tercero as String)
        }
    }
}
