/*
 * Wraps a Composer-and-Int callback whose two constructors fill the same slots differently. One
 * fixes selector 0 for an AjustesTvKt handler fed an App and three states. The other stores a
 * modifier, a GrupoUi, an alignment and a content function for the two NavComposeKt layout
 * handlers. Because slots are cast by position, the branch taken must match the constructor used.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.NavComposeKt
import com.zaldetec.nativa.ui.App

public class AjustesTvExternalSyntheticLambda49 : Function2<Any?, Any?, Any?> {
   @JvmField val `$r8$classId`: Int
   @JvmField val `f$0`: Float
   @JvmField val `f$1`: Any?
   @JvmField val `f$2`: Any?
   @JvmField val `f$3`: Any?
   @JvmField val `f$4`: Any?

   constructor(f: Float, app: App, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>) {
      // Fixes selector 0 and puts the first state in f$1 and the App in f$2, the order that branch
      // 0 casts them in.
      this.`$r8$classId` = 0
      this.`f$0` = f
      this.`f$1` = state
      this.`f$2` = app
      this.`f$3` = state1
      this.`f$4` = state2
   }

   constructor(modifier: Modifier, ui: GrupoUi, f: Float, o: Any?, function: Function3<*, *, *, *>, i: Int) {
      // The caller picks the selector. Selector 1 reads f$4 as a horizontal alignment and any
      // value from 2 up reads it as a vertical one, so o must match. Passing 0 would route to the
      // AjustesTvKt branch and fail its casts.
      this.`$r8$classId` = i
      this.`f$1` = modifier
      this.`f$3` = ui
      this.`f$0` = f
      this.`f$4` = o
      this.`f$2` = function
   }

   override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (this.`$r8$classId`) {
            0 -> AjustesTvKt.`$r8$lambda$esUjTn3NaJZ0m8i_CrdR_JOmjOA`(this.`f$0`, this.`f$1` as MutableState<*>, this.`f$2` as App, this.`f$3` as MutableState<*>, this.`f$4` as MutableState<*>, p1 as Composer, p2 as Int)
            1 -> NavComposeKt.`$r8$lambda$QMQHgTGARH0c8LG_FkFJASoVkxY`(this.`f$1` as Modifier, this.`f$3` as GrupoUi, this.`f$0`, this.`f$4` as Alignment.Horizontal, this.`f$2` as Function3<*, *, *, *>, p1 as Composer, p2 as Int)
            else -> NavComposeKt.`$r8$lambda$OkiURsDZ0I22_2flPx6tLf1_MJY`(this.`f$1` as Modifier, this.`f$3` as GrupoUi, this.`f$0`, this.`f$4` as Alignment.Vertical, this.`f$2` as Function3<*, *, *, *>, p1 as Composer, p2 as Int)
        }
    }
}
