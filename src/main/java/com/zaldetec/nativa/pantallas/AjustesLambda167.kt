/*
 * Stores five values in untyped fields and, when invoked with a Composer and an int, hands them to
 * one of ten functions spread over several screen files. Each constructor either fixes tipo or
 * takes it as an argument, and places its values in the slots its target expects. invoke then
 * casts each field back to that target's parameter type. So the same field can hold an App, a
 * Cuenta, a String, a MutableState or a callback depending on tipo, and its name says nothing
 * reliable about its content.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Mantenimiento
import com.zaldetec.nativa.ui.App
import kotlin.jvm.internal.Ref

class AjustesLambda167 : Function2<Composer?, Int, Any?> {
    // Indica a qué función se delega la llamada; los valores guardados cambian de tipo según ella
    val tipo: Int
    /**
     * Its content depends on tipo: a MutableState for tipo 0, a Function0 for tipo 9 and a
     * Ref.BooleanRef for tipo 2.
     */
    val contenedor: Any?
    val ensayar: Any?
    val app: Any?
    val mantenimiento: Any?
    val mensaje: Any?

    constructor(app: App?, accion: Function0<*>?, nombre: String?, lista: List<*>?, clave: String?) {
        // Sets tipo 9, which has no branch of its own and so reaches the last one in invoke.
        tipo = 9
        this.app = app
        contenedor = accion
        mensaje = nombre
        ensayar = lista
        mantenimiento = clave
    }

    /**
     * Casting a null field yields null. A non-null field whose class does not match the branch's
     * cast throws ClassCastException, so tipo and the constructor used must agree. Any tipo above
     * 8 or below 0 reaches the QuitarAddonKt branch.
     */
    override fun invoke(composer: Composer?, changed: Int): Any? {
        return when (tipo) {
            0 -> AjustesKt.`$r8$lambda$K7I51pHvzjm5_3G1aP6yr7tWytc`(app as App?, contenedor as MutableState<*>?,
                mantenimiento as Mantenimiento?, mensaje as String?, ensayar as MutableState<*>?, composer, changed)
            1 -> BuscarBibliotecaKt.`$r8$lambda$g5OH7n_mRB2FIiSg7OqxNgcAXBY`(mensaje as String?, contenedor as Hallado?,
                ensayar as List<*>?, mantenimiento as Tira?, app as App?, composer, changed)
            2 -> `EnTele$enviar$1`.`$r8$lambda$OVI48QkBpbQ_Eim0thHTmNCYfeQ`(contenedor as Ref.BooleanRef?, app as App?,
                mensaje as String?, ensayar as Function0<*>?, mantenimiento as Function0<*>?, composer, changed)
            3 -> AjustesKt.`$r8$lambda$O_E0HkWRyo_2S8Y6GZVZnRe7UeI`(app as Cuenta?, mantenimiento as LinkedHashMap<*, *>?,
                contenedor as MutableState<*>?, ensayar as MutableState<*>?, mensaje as MutableState<*>?, composer, changed)
            4 -> AjustesSeguimientoKt.`$r8$lambda$TZZwVHXltw_fE13jJcsW2l44Suw`(mensaje as String?, app as App?,
                ensayar as String?, mantenimiento as Function0<*>?, contenedor as MutableState<*>?, composer, changed)
            5 -> AjustesUsenetKt.`$r8$lambda$ls7Rka_650E4XGK8rysGh_Lxb_E`(mantenimiento as ClavePendiente?, app as App?,
                contenedor as MutableState<*>?, ensayar as MutableState<*>?, mensaje as MutableState<*>?, composer, changed)
            6 -> AjustesUsenetKt.`$r8$lambda$E4py5cE6lCvSfZ8BY_XKqI4Fzho`(contenedor as MutableState<*>?,
                ensayar as MutableState<*>?, app as MutableState<*>?, mantenimiento as MutableState<*>?,
                mensaje as MutableState<*>?, composer, changed)
            7 -> ColeccionDentroKt.`$r8$lambda$KIeSBivVtQ_G9T2bNAaKqP3QZLQ`(mensaje as String?, contenedor as ArrayList<*>?,
                ensayar as ArrayList<*>?, mantenimiento as String?, app as App?, composer, changed)
            8 -> MandoTeleKt.`$r8$lambda$UAwc0RoheO66VrZ6SD6hFjXAge8`(mantenimiento as ControlTele?, app as App?,
                contenedor as MutableState<*>?, ensayar as MutableState<*>?, mensaje as MutableState<*>?, composer, changed)
            else -> QuitarAddonKt.`$r8$lambda$UiAzEnLoXzNR_n9PR6qP7oEy8T4`(app as App?, contenedor as Function0<*>?,
                mensaje as String?, ensayar as List<*>?, mantenimiento as String?, composer, changed)
        }
    }

    /**
     * Fixes tipo 3. The field named app receives a Cuenta, which the tipo 3 branch casts to
     * Cuenta, and the map goes to mantenimiento.
     */
    constructor(cuenta: Cuenta?, mapa: LinkedHashMap<*, *>?, estado: MutableState<*>?, estado1: MutableState<*>?,
                estado2: MutableState<*>?) {
        tipo = 3
        app = cuenta
        mantenimiento = mapa
        contenedor = estado
        ensayar = estado1
        mensaje = estado2
    }

    constructor(app: App?, estado: MutableState<*>?, mantenimiento: Mantenimiento?, mensaje: String?,
                estado1: MutableState<*>?) {
        tipo = 0
        this.app = app
        contenedor = estado
        this.mantenimiento = mantenimiento
        this.mensaje = mensaje
        ensayar = estado1
    }

    /**
     * Fixes tipo 6, where all five fields, app included, hold MutableState values.
     */
    constructor(estado: MutableState<*>?, estado1: MutableState<*>?, estado2: MutableState<*>?,
                estado3: MutableState<*>?, estado4: MutableState<*>?) {
        tipo = 6
        contenedor = estado
        ensayar = estado1
        app = estado2
        mantenimiento = estado3
        mensaje = estado4
    }

    /**
     * Takes tipo from the caller. This layout (a value in mantenimiento, three states) matches
     * tipo 5, which casts the value to ClavePendiente, and tipo 8, which casts it to ControlTele.
     */
    constructor(valor: Any?, app: App?, estado: MutableState<*>?, estado1: MutableState<*>?,
                estado2: MutableState<*>?, tipo: Int) {
        this.tipo = tipo
        mantenimiento = valor
        this.app = app
        contenedor = estado
        ensayar = estado1
        mensaje = estado2
    }

    constructor(nombre: String?, app: App?, clave: String?, accion: Function0<*>?, estado: MutableState<*>?) {
        tipo = 4
        mensaje = nombre
        this.app = app
        ensayar = clave
        mantenimiento = accion
        contenedor = estado
    }

    /**
     * Takes tipo from the caller. The layout fits tipo 1 (a Hallado in contenedor, a Tira in
     * mantenimiento) and tipo 7 (ArrayList values in contenedor and ensayar, a String in
     * mantenimiento).
     */
    constructor(nombre: String?, valor: Any?, lista: List<*>?, valor1: Any?, app: App?, tipo: Int) {
        this.tipo = tipo
        mensaje = nombre
        contenedor = valor
        ensayar = lista
        mantenimiento = valor1
        this.app = app
    }

    /**
     * Fixes tipo 2. The BooleanRef goes to contenedor and the two callbacks go to ensayar and
     * mantenimiento, in that order.
     */
    constructor(hecho: Ref.BooleanRef?, app: App?, nombre: String?, accion: Function0<*>?, accion1: Function0<*>?) {
        tipo = 2
        contenedor = hecho
        this.app = app
        mensaje = nombre
        ensayar = accion
        mantenimiento = accion1
    }
}
