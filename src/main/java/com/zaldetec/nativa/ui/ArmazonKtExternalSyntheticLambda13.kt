/*
 * Wraps the captured App and Boolean for one of two single-argument callbacks: a draw step given a
 * ContentDrawScope, or a toggle handler given a Boolean.
 */
package com.zaldetec.nativa.ui

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import com.zaldetec.nativa.tv.ajustesTvOnToggle

// Lambda compartida: classId 0 dibuja, classId 1 recibe un Boolean.
class ArmazonKtExternalSyntheticLambda13 : Function1<Any?, Any?> {

    val classId: Int
    val app: App
    val flag: Boolean

    /**
     * Both constructors take the same two types, and only the parameter order picks classId: App
     * first gives 0 and Boolean first gives 1.
     */
    constructor(app: App, flag: Boolean) {
        this.classId = 0
        this.app = app
        this.flag = flag
    }

    constructor(flag: Boolean, app: App) {
        this.classId = 1
        this.flag = flag
        this.app = app
    }

    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> armazonDrawOverlay(app, flag, p1 as ContentDrawScope)
            else -> ajustesTvOnToggle(flag, app, p1 as Boolean)
        }
    }
}
