// Stand-in for androidx.activity.OnBackPressedDispatcher and OnBackPressedCallback (Jetpack activity,
// Android only): ComponentActivity.onBackPressed goes to the last added callback that is enabled
// (BackHandler adds them); with none, to the Activity's own back.
package androidx.activity

class OnBackPressedDispatcher(private val alFinal: Runnable) {
    private val llamadas = ArrayList<OnBackPressedCallback>()

    fun addCallback(callback: OnBackPressedCallback) {
        llamadas.add(callback)
        callback.quitar = { llamadas.remove(callback) }
    }

    fun onBackPressed() {
        llamadas.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: alFinal.run()
    }
}

abstract class OnBackPressedCallback(var isEnabled: Boolean) {
    internal var quitar: (() -> Unit)? = null

    abstract fun handleOnBackPressed()

    fun remove() {
        quitar?.invoke()
        quitar = null
    }
}
