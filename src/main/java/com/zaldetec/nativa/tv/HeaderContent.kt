/*
 * Packs the arguments of one of three header composables into a function that is later called with
 * a layout scope, the Composer and change bits. Each constructor fixes kind and fills the shared
 * slots first to fourth, text and flag. The invoke method casts those slots back in the order the
 * chosen composable needs, so the slot each value goes into must match its branch.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.pantallas.ColeccionDentroHeaderRow
import com.zaldetec.nativa.pantallas.InicioHeroRow
import com.zaldetec.nativa.pantallas.TrailerFondo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

class HeaderContent : (Any?, Any?, Any?) -> Any? {
    val kind: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val text: String
    /**
     * Holds Medidas for kind 0, the subtitle String for kind 1 and the TrailerFondo for kind 2.
     */
    val fourth: Any?
    val flag: Boolean

    /**
     * Kind 2, the hero row. Overload resolution picks this constructor by its leading App and Obra
     * parameters.
     */
    constructor(app: App, obra: Obra, onClick: Function0<*>, text: String, fondo: TrailerFondo, flag: Boolean) {
        kind = 2
        first = app
        second = obra
        third = onClick
        this.text = text
        fourth = fondo
        this.flag = flag
    }

    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        return when (kind) {
            // Kind 0 needs a FlowRowScope, while kinds 1 and 2 need a RowScope, so the caller's
            // scope must suit the constructor that was used.
            0 -> AgendaFilterFlow(first as List<*>, second as List<*>, third as Function1<*, *>, flag, text, fourth as Medidas, scope as FlowRowScope, composer as Composer, changed as Int)
            1 -> ColeccionDentroHeaderRow(text, first as ColeccionConf, second as String, third as App, fourth as String, flag, scope as RowScope, composer as Composer, changed as Int)
            else -> InicioHeroRow(first as App, second as Obra, third as Function0<*>, text, fourth as TrailerFondo, flag, scope as RowScope, composer as Composer, changed as Int)
        }
    }

    /**
     * Kind 1: first is the ColeccionConf, second the title and third the App.
     */
    constructor(text: String, conf: ColeccionConf, title: String, app: App, subtitle: String, flag: Boolean) {
        kind = 1
        this.text = text
        first = conf
        second = title
        third = app
        fourth = subtitle
        this.flag = flag
    }

    constructor(list: List<*>, otherList: List<*>, onSelect: Function1<*, *>, flag: Boolean, text: String, medidas: Medidas) {
        kind = 0
        first = list
        second = otherList
        third = onSelect
        this.flag = flag
        this.text = text
        fourth = medidas
    }
}
