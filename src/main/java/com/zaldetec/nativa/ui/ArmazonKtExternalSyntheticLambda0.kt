/*
 * Forwards a call made with a Composer and a changed-bits Int to one of eight restart-scope
 * functions, passing along the captured flags and App. The classId given at construction fixes the
 * target, and one class serves targets both in this package and in the tv package.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.tv.agendaTvRestartScope
import com.zaldetec.nativa.tv.misListasRestartScope
import com.zaldetec.nativa.tv.pantallaTvRestartScope
import com.zaldetec.nativa.tv.reproductorTvControlsRestartScope
import com.zaldetec.nativa.tv.reproductorTvRestartScope

// Lambda de recomposición compartida; classId elige el cuerpo a ejecutar.
class ArmazonKtExternalSyntheticLambda0(
    val app: App,
    val flags: Int,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as Composer
        val changed = p2 as Int
        // Ids 0 to 6 each name a target, and any other value, negative or larger, falls through to
        // salvapantallasRestartScope.
        return when (classId) {
            0 -> armazonRestartScope(flags, app, composer, changed)
            1 -> agendaTvRestartScope(flags, app, composer, changed)
            2 -> misListasRestartScope(flags, app, composer, changed)
            3 -> pantallaTvRestartScope(flags, app, composer, changed)
            4 -> reproductorTvRestartScope(flags, app, composer, changed)
            5 -> reproductorTvControlsRestartScope(flags, app, composer, changed)
            6 -> armazonShellRestartScope(flags, app, composer, changed)
            else -> salvapantallasRestartScope(flags, app, composer, changed)
        }
    }
}
