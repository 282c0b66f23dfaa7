/*
 * Stores an untyped value and an Int and, when called, casts the value to the type its tag needs:
 * an Escalonado for tag 0, a String for tag 1, and a one-argument function otherwise.
 */
package com.zaldetec.nativa.pantallas

/** Callback over a captured value and an index; `$r8$classId` selects which body runs. */
class `AjustesKt$$ExternalSyntheticLambda113`(i: Int, i1: Int, o: Any?) : Function0<Any?> {
    @JvmField val `$r8$classId`: Int = i1
    @JvmField val `f$0`: Any? = o
    @JvmField val `f$1`: Int = i

    override fun invoke(): Any? {
        when (`$r8$classId`) {
            0 -> return AjustesKt.`$r8$lambda$Omjl61WjTeE6BoLBKzgDaJVDJ9s`(`f$0` as Escalonado, `f$1`)
            1 -> {
                // Tag 1 passes the Int first and the String second, unlike the other two branches.
                val s = `f$0` as String
                return `AjustesSeguimientoKt$conectar$1`.`$r8$lambda$ZxQ5Tt89PDDMqSzA71gFD1esBlg`(`f$1`, s)
            }
            else -> return AjustesKt.`$r8$lambda$4l_hO_EJ2VWtgkpr7WYchY9yUGg`(`f$0` as Function1<*, *>, `f$1`)
        }
    }
}
