/*
 * Binds a FuenteTv and an App to a no-argument function. It passes both, source first, to one of
 * four AjustesTvKt handlers picked by the selector.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.ui.App

class AjustesTvExternalSyntheticLambda56(
   @JvmField val `f$1`: FuenteTv, @JvmField val `f$0`: App, @JvmField val `$r8$classId`: Int
) : Function0<Any?> {

   /**
    * Shortcut for selector 0, with the same argument order as the primary constructor.
    */
   constructor(tv: FuenteTv, app: App) : this(tv, app, 0)

   override fun invoke(): Any? {
      // Any selector other than 0, 1 or 2 falls through to the fourth handler.
      return when (this.`$r8$classId`) {
         0 -> AjustesTvKt.`$r8$lambda$lF1834cDPejxm6gu7udq_4_qPkg`(this.`f$1`, this.`f$0`)
         1 -> AjustesTvKt.`$r8$lambda$s5qRCJgBjyO9mozZlI8527RH87Y`(this.`f$1`, this.`f$0`)
         2 -> AjustesTvKt.`$r8$lambda$Lj3ZUKd1zsf727GepMDRtlaXMTM`(this.`f$1`, this.`f$0`)
         else -> AjustesTvKt.`$r8$lambda$TnwhVESOVZmur8IylxIJvhFWSPM`(this.`f$1`, this.`f$0`)
      }
   }
}
