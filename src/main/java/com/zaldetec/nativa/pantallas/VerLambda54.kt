/*
 * Holds three untyped captures and one Int capture behind a two-argument function taking a
 * Composer and an Int. When invoked, classId picks one of eight bodies, and each receives the
 * captures plus both arguments. Both constructors set every field; the second is shaped for
 * branches that take a FiltrosExplorar, another value, the Int and a list.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.ui.geometry.Rect
import com.zaldetec.nativa.addons.ExtraDeAddon
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.App
import java.time.LocalDate

// Lámbda de dos argumentos (Composer, Int) compartida: classId elige el cuerpo al que se despacha.
class VerLambda54 : (Any?, Any?) -> Any? {
    /**
     * Values 0 to 6 select their own branch; anything else runs the branch that reads captured0 as
     * Obra.
     */
    @JvmField val classId: Int
    @JvmField val captured0: Any?
    @JvmField val captured1: Any?
    @JvmField val captured2: Any?
    @JvmField val captured3: Int

    /**
     * number is stored in captured3 and passed without a cast, since that field is already an Int.
     */
    constructor(number: Int, classId: Int, first: Any?, second: Any?, third: Any?) {
        this.classId = classId
        this.captured0 = first
        this.captured1 = second
        this.captured2 = third
        this.captured3 = number
    }

    /**
     * Branches 1 and 4 pass captured3 before captured2, while every other branch passes captured2
     * first, so the bodies' parameter orders differ between them.
     */
    override fun invoke(first: Any?, second: Any?): Any? =
        when (classId) {
            0 -> `$r8$lambda$JQEaazW8UIfYov65C9RmGgw1Aqc`(captured0 as App, captured1 as ExtraDeAddon,
                captured2 as String, captured3, first as Composer, second as Int)
            1 -> `$r8$lambda$9awzfi4q2l1vl5s7_zXYRVbn4Ko`(captured0 as FiltrosExplorar, captured1 as EstadoExplorar,
                captured3, captured2 as List<*>, first as Composer, second as Int)
            2 -> `$r8$lambda$RiSjujLwngZs7tH24koHGowTFJ0`(captured0 as App, captured1 as ConfCatalogos,
                captured2 as ColeccionConf, captured3, first as Composer, second as Int)
            3 -> `$r8$lambda$fttC7_OCFxoiNiTTUkh3R0S9ZW4`(captured0 as App, captured1 as LocalDate,
                captured2 as List<*>, captured3, first as Composer, second as Int)
            4 -> `$r8$lambda$gEXepGn0J7SxlRNyCnblJe8TEhc`(captured0 as FiltrosExplorar, captured1 as Function1<*, *>,
                captured3, captured2 as List<*>, first as Composer, second as Int)
            5 -> `$r8$lambda$hQsidJRkV_DM_71f_XNoEnM4YUw`(captured0 as App, captured1 as ScrollState,
                captured2 as Array<Rect>, captured3, first as Composer, second as Int)
            6 -> `$r8$lambda$E3sibOo6kTVgxLQzXhGf4Jz_Jl4`(captured0 as App, captured1 as Cabecera,
                captured2 as String, captured3, first as Composer, second as Int)
            else -> `$r8$lambda$hjYXm4kVD7Ie92SQyiTb06gN0Qs`(captured0 as Obra, captured1 as Function0<*>,
                captured2 as Function0<*>, captured3, first as Composer, second as Int)
        }

    /**
     * With classId 1 the list becomes captured2 and is handed over after the Int; for example,
     * filtros, a state, 3 and a list give the body FiltrosExplorar, state, 3, list in that order.
     */
    constructor(filtros: FiltrosExplorar, first: Any?, number: Int, list: List<*>, classId: Int) {
        this.classId = classId
        this.captured0 = filtros
        this.captured1 = first
        this.captured3 = number
        this.captured2 = list
    }
}
