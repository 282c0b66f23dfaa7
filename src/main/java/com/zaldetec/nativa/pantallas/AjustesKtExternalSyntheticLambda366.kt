/*
 * Captures two values and a flag for a three-argument composable call and forwards them to one of
 * two AjustesKt bodies. The first call argument is cast to Capa for id 0 and to Modifier for any
 * other id.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.zaldetec.nativa.addons.AddonPuesto
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

// Forwards to the lambda body selected by $r8$classId; the captured values share the f$ slots.
class `AjustesKt$$ExternalSyntheticLambda366` : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Boolean

    /**
     * The flag is the second parameter but lands in f$2, while the following value lands in f$1;
     * invoke passes f$0, f$1, f$2 in that order.
     */
    constructor(first: Any?, flag: Boolean, second: Any?, classId: Int) {
        this.`$r8$classId` = classId
        this.`f$0` = first
        this.`f$1` = second
        this.`f$2` = flag
    }

    override fun invoke(target: Any?, composer: Any?, changed: Any?): Any? {
        return when (this.`$r8$classId`) {
            // Id 0 reads f$0 as App and f$1 as Function0, and the other branch reads the same
            // slots as AddonPuesto and Addons.
            0 -> AjustesKt.`$r8$lambda$IZf6pKju8y33yLLj9OSdRqnmLgA`(this.`f$0` as App?, this.`f$1` as Function0<*>?, this.`f$2`, target as Capa?, composer as Composer?, changed as Int)
            else -> AjustesKt.`$r8$lambda$Dwz5C_AWDVf9Hin_DwNe_PYvZVg`(this.`f$0` as AddonPuesto?, this.`f$1` as Addons?, this.`f$2`, target as Modifier?, composer as Composer?, changed as Int)
        }
    }
}
