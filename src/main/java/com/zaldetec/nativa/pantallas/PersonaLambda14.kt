/*
 * Packs three different composable contents into one two-argument function object: a person list,
 * a catalog offer item and an addon slot. Each constructor stores its arguments in the same
 * generic fields, sets classId, and also fills habilitado and app. invoke then casts those fields
 * back to the types that constructor stored and calls the matching content function with the
 * composer and change flags.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.AddonPuesto
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.OfertaCatalogos
import com.zaldetec.nativa.ui.App
import java.util.ArrayList

class PersonaLambda14 : Function2<Any?, Any?, Any?> {
    private val classId: Int
    /**
     * Holds the list for classId 0, the offer item for 1 and the addon slot for 2. The casts in
     * invoke depend on this pairing.
     */
    private val elemento: Any?
    private val habilitado: Boolean
    /**
     * Holds a MutableIntState index for classId 0, ConfCatalogos for 1 and an action function for
     * 2.
     */
    private val control: Any?
    private val app: App
    /**
     * Holds a state, a text or Addons, depending on classId. entorno follows the same scheme and
     * holds a second state, a Catalogo or a Context.
     */
    private val complemento: Any?
    private val entorno: Any?

    constructor(
        lista: ArrayList<*>,
        activo: Boolean,
        indice: MutableIntState,
        app: App,
        estado: MutableState<*>,
        otroEstado: MutableState<*>
    ) {
        classId = 0
        elemento = lista
        habilitado = activo
        control = indice
        this.app = app
        complemento = estado
        entorno = otroEstado
    }

    constructor(
        item: OfertaCatalogos.Item,
        catalogos: ConfCatalogos,
        app: App,
        texto: String,
        catalogo: Catalogo,
        activo: Boolean
    ) {
        classId = 1
        elemento = item
        habilitado = activo
        control = catalogos
        this.app = app
        complemento = texto
        entorno = catalogo
    }

    constructor(puesto: AddonPuesto, app: App, accion: Function0<*>, activo: Boolean, addons: Addons, context: Context) {
        classId = 2
        elemento = puesto
        habilitado = activo
        control = accion
        this.app = app
        complemento = addons
        entorno = context
    }

    /**
     * Every cast matches only because classId was set by the constructor that stored those exact
     * types. Any classId other than 0 or 1 takes the addon branch.
     */
    override fun invoke(composer: Any?, cambios: Any?): Any? {
        when (classId) {
            0 -> return contenidoListaPersona(
                this.elemento as ArrayList<*>?, this.habilitado, this.control as MutableIntState?,
                this.app, this.complemento as MutableState<*>?, this.entorno as MutableState<*>?, composer as Composer?,
                cambios as Int
            )

            1 -> return contenidoOfertaCatalogo(
                this.elemento as OfertaCatalogos.Item, this.control as ConfCatalogos, this.app,
                this.complemento as String?, this.entorno as Catalogo?, this.habilitado, composer as Composer?, cambios as Int
            )

            else -> return contenidoPuestoAddon(
                this.elemento as AddonPuesto?, this.app, this.control as Function0<*>?, this.habilitado,
                this.complemento as Addons?, this.entorno as Context?, composer as Composer?, cambios as Int
            )
        }
    }
}
