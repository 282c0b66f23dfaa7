/*
 * Turns a Composer-and-Int callback into a call to one of six static handlers spread over several
 * files, chosen by the stored selector. Each handler gets two captured objects, a float and an
 * int, ahead of the Composer and the Int supplied at call time.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.zaldetec.addon.tutelegram.AddonTuTelegram
import com.zaldetec.nativa.addons.AddonPuesto
import com.zaldetec.nativa.addons.app.AddonDeLaApp
import com.zaldetec.nativa.addons.app.estrenos.AddonEstrenos
import com.zaldetec.nativa.pantallas.AjustesKt
import com.zaldetec.nativa.pantallas.EditorColeccionKt
import com.zaldetec.nativa.ui.App

public class AjustesTvExternalSyntheticLambda37(
   @JvmField val `f$0`: Any?, @JvmField val `f$1`: Any?, @JvmField val `f$2`: Float, @JvmField val `f$3`: Int,
   @JvmField val `$r8$classId`: Int
) : Function2<Any?, Any?, Any?> {

   /**
    * Fixes selector 4 and stores the string in f$0 and the function in f$1, matching the editor
    * branch, which casts f$1 to Function2.
    */
   constructor(s: String, f: Float, function: Function2<*, *, *>, i: Int) : this(s, function, f, i, 4)

   /**
    * Puts the App in f$0 and the add-on in f$1, and the caller chooses the selector. Branches 1
    * and 2 cast f$1 to AddonTuTelegram or AddonEstrenos, so the add-on's class must match the
    * selector passed.
    */
   constructor(app: AddonDeLaApp, app1: App, f: Float, i: Int, i1: Int) : this(app1, app, f, i, i1)

   override fun invoke(p1: Any?, p2: Any?): Any? {
        // Selector 5 and above fall through to the player branch. That branch needs f$0 to be a
        // String and f$1 a Modifier, or the casts throw.
        return when (this.`$r8$classId`) {
            0 -> AjustesTvKt.`$r8$lambda$UOHQgIjM2ukhywc5DLe6aGdACVg`(this.`f$0` as App, this.`f$1` as FuenteTv, this.`f$2`, this.`f$3`, p1 as Composer, p2 as Int)
            1 -> AddonTuTelegram.`$r8$lambda$2CVxmRngtkrwi7jNcr47csTSwTE`(this.`f$1` as AddonTuTelegram, this.`f$0` as App, this.`f$2`, this.`f$3`, p1 as Composer, p2 as Int)
            2 -> AddonEstrenos.`$r8$lambda$ks4xppC3RyWh9h2qoMPSm5H5fvQ`(this.`f$1` as AddonEstrenos, this.`f$0` as App, this.`f$2`, this.`f$3`, p1 as Composer, p2 as Int)
            3 -> AjustesKt.`$r8$lambda$nhR6LhfxbJc0ayZpNyserQp8HQI`(this.`f$0` as App, this.`f$1` as AddonPuesto, this.`f$2`, this.`f$3`, p1 as Composer, p2 as Int)
            4 -> EditorColeccionKt.`$r8$lambda$Do9N1y33X4H4djqmjvbl_7D8_oM`(this.`f$0` as String, this.`f$2`, this.`f$1` as Function2<*, *, *>, this.`f$3`, p1 as Composer, p2 as Int)
            else -> ReproductorTvKt.`$r8$lambda$3PkSU3mcOIY53KNucmOPRul0wsg`(this.`f$0` as String, this.`f$1` as Modifier, this.`f$2`, this.`f$3`, p1 as Composer, p2 as Int)
        }
    }
}
