/*
 * Wraps one of two parameterless actions, an addon list action or a catalog bot rules action, each
 * using the captured App and Boolean flag. The fields first, second and third change type with
 * classId, which only the constructors set.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.AddonPuesto
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.catalogo.ReglasCatalogosBot
import com.zaldetec.nativa.ui.App

/**
 * Either an addon action (classId 0) or a catalog bot rules action (classId 1);
 * the untyped fields hold different types depending on [classId].
 */
class AjustesKtExternalSyntheticLambda34 private constructor(
    val classId: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val app: App,
    val flag: Boolean
) : Function0<Any?> {

    /**
     * Bot rules form, classId 1: the fields keep the argument order.
     */
    constructor(
        bot: ReglasCatalogosBot,
        s: String,
        set: Set<*>,
        app: App,
        z: Boolean
    ) : this(1, bot, s, set, app, z)

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val list = first as List<*>
                val addons = second as Addons
                val puesto = third as AddonPuesto
                val app = app
                return addonListAction(list, flag, addons, puesto, app)
            }
            else -> return telegramBotRulesAction(
                first as ReglasCatalogosBot, second as String,
                third as Set<*>, app, flag
            )
        }
    }

    /**
     * Addon form, classId 0: the Boolean comes second here but is stored in flag, and
     * addonListAction receives it second again.
     */
    constructor(
        list: List<*>,
        z: Boolean,
        addons: Addons,
        puesto: AddonPuesto,
        app: App
    ) : this(0, list, addons, puesto, app, z)
}
