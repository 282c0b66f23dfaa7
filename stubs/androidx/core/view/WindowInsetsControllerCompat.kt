// Stand-in for androidx.core.view.WindowInsetsControllerCompat (Jetpack core, Android only): the
// window's WindowInsetsController (system bars shown, hidden, and how they come back).
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

class WindowInsetsControllerCompat(window: Window, @Suppress("UNUSED_PARAMETER") view: View) {

    private val controlador: WindowInsetsController? = window.insetsController

    var systemBarsBehavior: Int
        get() = controlador?.systemBarsBehavior ?: BEHAVIOR_DEFAULT
        set(valor) { controlador?.systemBarsBehavior = valor }

    fun show(types: Int) { controlador?.show(types) }

    fun hide(types: Int) { controlador?.hide(types) }

    companion object {
        const val BEHAVIOR_DEFAULT = WindowInsetsController.BEHAVIOR_DEFAULT
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
