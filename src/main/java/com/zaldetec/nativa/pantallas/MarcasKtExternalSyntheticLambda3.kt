/*
 * On invoke, passes the captured conf, obra and app to one of five handlers picked by classId.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.App

class MarcasKtExternalSyntheticLambda3(
    val conf: ColeccionConf,
    val obra: Obra,
    val app: App,
    val classId: Int
) : () -> Any? {
    /**
     * This argument order sets classId 3, so invoke calls mantenerEnColecciones.
     */
    constructor(app: App, conf: ColeccionConf, obra: Obra) : this(conf, obra, app, 3)

    /**
     * Putting obra before conf sets classId 4, reaching confirmarEnColecciones.
     */
    constructor(app: App, obra: Obra, conf: ColeccionConf) : this(conf, obra, app, 4)

    override fun invoke(): Any? = when (classId) {
        0 -> elegirColeccionEnMarcas(conf, obra, app)
        1 -> elegirColeccionDentro(conf, obra, app)
        2 -> pulsarEnColecciones(conf, obra, app)
        3 -> mantenerEnColecciones(conf, obra, app)
        else -> confirmarEnColecciones(conf, obra, app)
    }
}
