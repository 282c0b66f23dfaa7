/*
 * Packs three captured values and a selector into a no-argument function. Calling it casts the
 * stored values back to their expected types and forwards them to one of five static handlers
 * chosen by the selector.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.reproductor.Pista
import com.zaldetec.nativa.reproductor.Reproductor
import com.zaldetec.nativa.ui.App

class AjustesTvExternalSyntheticLambda29(
   @JvmField val `f$0`: Any?, @JvmField val `f$1`: Any?, @JvmField val `f$2`: Any?,
   @JvmField val `$r8$classId`: Int
) : Function0<Any?> {

   /**
    * Puts the string in the third slot and the source in the second, because selector 1 reads f$2
    * as a String and f$1 as a FuenteTv. Swapping them would make those casts fail.
    */
   constructor(app: App, s: String, tv: FuenteTv) : this(app, tv, s, 1)

   /**
    * Puts the app first and the string second, because selector 3 passes f$1, f$2 and f$0 in that
    * order.
    */
   constructor(s: String, canal: FilaCanal, app: App) : this(app, s, canal, 3)

   override fun invoke(): Any? {
        // Any selector other than 0 to 3 goes to the player handler. The slots must then hold a
        // Reproductor, a String and a Pista, or the casts throw.
        return when (this.`$r8$classId`) {
            0 -> AjustesTvKt.`$r8$lambda$p1iDYi4ci_sx1C2yal5UOtcf9bA`(this.`f$0` as App, this.`f$1` as FuenteTv, this.`f$2` as List<*>)
            1 -> AjustesTvKt.`$r8$lambda$urtPk8wwsyczdGqJTQXMmOImiv8`(this.`f$0` as App, this.`f$2` as String, this.`f$1` as FuenteTv)
            2 -> AjustesTvKt.`$r8$lambda$EGwF1WEzOG4FZ9BabDJ_OWBfCEU`(this.`f$0` as App, this.`f$1` as FuenteTv, this.`f$2` as ArrayList<*>)
            3 -> PantallaTvKt.`$r8$lambda$OIoqzbJsE_TvyJOsvJ_oo2ozRaE`(this.`f$1` as String, this.`f$2` as FilaCanal, this.`f$0` as App)
            else -> ReproductorTvKt.`$r8$lambda$2SUhUG0pK_WYsXyKXt3YrgKVWEc`(this.`f$0` as Reproductor, this.`f$1` as String, this.`f$2` as Pista)
        }
    }
}
