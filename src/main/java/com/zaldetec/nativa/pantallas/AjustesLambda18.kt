/*
 * Holds nine values and, when invoked with no arguments, calls one function in AjustesKt,
 * AjustesUsenetKt or CompartirUiKt. Each constructor fixes tipo, so a given object always reaches
 * the same function. Four fields are typed MutableState and are passed without casts. nombre,
 * servidorUrl, recargar and clave are untyped and are cast in invoke to whatever the chosen
 * function expects.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App

class AjustesLambda18 : Function0<Any?> {
    // Indica a qué función se delega la llamada; los valores guardados cambian de tipo según ella
    val tipo: Int
    val cuenta: MutableState<*>?
    val app: App?
    val cliCodigo: MutableState<*>?
    val cliClave: MutableState<*>?
    val nombre: Any?
    val servidorUrl: Any?
    val recargar: Any?
    val mostrarPremium: MutableState<*>?
    val clave: Any?

    constructor(estado: MutableState<*>?, app: App?, estado1: MutableState<*>?, estado2: MutableState<*>?,
                pieza: Compartir.Pieza?, catalogos: ConfCatalogos?, accion: Function0<*>?, estado3: MutableState<*>?,
                estado4: MutableState<*>?) {
        // tipo 2 reaches the CompartirUiKt branch. nombre holds a Compartir.Pieza, servidorUrl a
        // ConfCatalogos and recargar a callback, matching that branch's casts.
        tipo = 2
        cuenta = estado
        this.app = app
        cliCodigo = estado1
        cliClave = estado2
        nombre = pieza
        servidorUrl = catalogos
        recargar = accion
        mostrarPremium = estado3
        clave = estado4
    }

    /**
     * The casts hold only because each constructor sets the tipo whose branch matches what it
     * stored. A non-null field of another class would throw ClassCastException.
     */
    override fun invoke(): Any? {
        return when (tipo) {
            0 -> AjustesKt.`$r8$lambda$W3vMauOezILmuvJ4A3Nq3kobjTM`(app, nombre as String?, cuenta,
                recargar as Function0<*>?, servidorUrl as String?, clave as Cuenta?, cliCodigo, cliClave, mostrarPremium)
            1 -> AjustesUsenetKt.`$r8$lambda$tCly4JzN9dlnjaUC7mLlNJLE6is`(nombre as ClavePendiente?, app, cuenta,
                cliCodigo, cliClave, mostrarPremium, servidorUrl as MutableState<*>?, recargar as MutableState<*>?,
                clave as MutableState<*>?)
            else -> CompartirUiKt.`$r8$lambda$ATYerW_6CBY2QPH_eXHZ3JDUHbg`(cuenta, app, cliCodigo, cliClave,
                nombre as Compartir.Pieza?, servidorUrl as ConfCatalogos?, recargar as Function0<*>?, mostrarPremium,
                clave as MutableState<*>?)
        }
    }

    constructor(pendiente: ClavePendiente?, app: App?, estado: MutableState<*>?, estado1: MutableState<*>?,
                estado2: MutableState<*>?, estado3: MutableState<*>?, estado4: MutableState<*>?,
                estado5: MutableState<*>?, estado6: MutableState<*>?) {
        // tipo 1: nombre holds a ClavePendiente, while servidorUrl, recargar and clave hold
        // MutableState values.
        tipo = 1
        nombre = pendiente
        this.app = app
        cuenta = estado
        cliCodigo = estado1
        cliClave = estado2
        mostrarPremium = estado3
        servidorUrl = estado4
        recargar = estado5
        clave = estado6
    }

    constructor(app: App?, nombre: String?, cuenta: MutableState<*>?, recargar: Function0<*>?, servidorUrl: String?,
                clave: Cuenta?, cliCodigo: MutableState<*>?, cliClave: MutableState<*>?,
                mostrarPremium: MutableState<*>?) {
        // tipo 0: nombre and servidorUrl hold strings, recargar holds a callback and clave holds a
        // Cuenta.
        tipo = 0
        this.app = app
        this.nombre = nombre
        this.cuenta = cuenta
        this.recargar = recargar
        this.servidorUrl = servidorUrl
        this.clave = clave
        this.cliCodigo = cliCodigo
        this.cliClave = cliClave
        this.mostrarPremium = mostrarPremium
    }
}
