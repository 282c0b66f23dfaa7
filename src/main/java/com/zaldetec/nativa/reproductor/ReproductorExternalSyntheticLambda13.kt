/*
 * Holds three untyped values and a classId, and on invoke casts them to the parameter types that
 * the chosen helper expects, then returns that helper's result. The casts are only checked when
 * invoke runs, so the constructor must receive values that match its classId.
 */
package com.zaldetec.nativa.reproductor

import android.hardware.display.DisplayManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

class ReproductorExternalSyntheticLambda13(val first: Any?, val second: Any?, val third: Any?, val classId: Int) : Function0<Any?> {

    override fun invoke(): Any? {
        // A value of the wrong type throws ClassCastException here. Any classId other than 0, 1 or
        // 2 takes the last branch, which expects a Reproductor and two one-argument functions.
        return when (classId) {
            0 -> Reproductor.`$r8$lambda$SU11IUIBNKHKREc_iw5mwqDlkgQ`(first as Reproductor, second as DisplayManager, third as Ref.ObjectRef<*>)
            1 -> `PantallaReproductorKt$Barra$3$1`.`$r8$lambda$NiCtw3_WTnljgYRZ9f56TMXIQKE`(first as MutableState<*>, second as State<*>, third as State<*>)
            2 -> PantallaReproductorKt.`$r8$lambda$8kkAW_JXZsCTC3FtDKqYsFOMzWg`(first as Reproductor, second as MutableState<*>, third as MutableState<*>)
            else -> PantallaReproductorKt.`$r8$lambda$lv35vTAasxCMnfRcnMJJ_wBX_Jk`(first as Reproductor, second as Function1<*, *>, third as Function1<*, *>)
        }
    }
}
