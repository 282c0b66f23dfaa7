/*
 * Adapts a three-argument content callback, which receives a scope, a Composer and an Int, to one
 * of four static handlers chosen by a stored selector. Two or three captured values are passed
 * ahead of the call arguments.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import com.zaldetec.nativa.ui.Medidas

/**
 * The primary constructor takes f$1 before f$0, so positional callers must pass the App first.
 * Only f$1 is typed; the other two slots are cast when used.
 */
class AjustesTvExternalSyntheticLambda33(
   @JvmField val `f$1`: App, @JvmField val `f$0`: Any?, @JvmField val `f$2`: Any?,
   @JvmField val `$r8$classId`: Int
) : Function3<Any?, Any?, Any?, Any?> {

   /**
    * Fixes selector 2, the branch that reads f$0 as a MiLista and f$2 as a Medidas.
    */
   constructor(app: App, lista: MiLista, medidas: Medidas) : this(app, lista, medidas, 2)

   override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // p1 is cast to a Capa for selector 0 and to a RowScope for every other selector. p3 is
        // cast to Int, so a null there throws.
        return when (this.`$r8$classId`) {
            0 -> AjustesTvKt.`$r8$lambda$R9vfWbX2JXMtWXR8UJVXhmS_J0E`(this.`f$0` as ArrayList<*>, this.`f$1`, this.`f$2` as FuenteTv, p1 as Capa, p2 as Composer, p3 as Int)
            1 -> EncimaDelDirectoKt.`$r8$lambda$sFXjIbebqF2sruWFhhnsyWdMDSk`(this.`f$0` as String, this.`f$1`, this.`f$2` as MutableState<*>, p1 as RowScope, p2 as Composer, p3 as Int)
            2 -> MisListasUiKt.`$r8$lambda$Pgvk6VTfaBp32fiFVJiJrVf0ipc`(this.`f$1`, this.`f$0` as MiLista, this.`f$2` as Medidas, p1 as RowScope, p2 as Composer, p3 as Int)
            else -> PantallaTvKt.`$r8$lambda$HxcnjQxTd568isGGNy1J7cF0f8o`(this.`f$0` as Medidas, this.`f$1`, this.`f$2` as String, p1 as RowScope, p2 as Composer, p3 as Int)
        }
    }
}
