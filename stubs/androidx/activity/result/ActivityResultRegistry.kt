// Stand-in for androidx.activity.result.ActivityResultRegistry (Jetpack activity, Android only):
// gives each registered contract a request code, launches through onLaunch (the activity's
// startActivityForResult) and hands the parsed result to its callback in dispatchResult.
package androidx.activity.result

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

abstract class ActivityResultRegistry {

    private class Registrado(val contrato: ActivityResultContract<*, *>, val callback: ActivityResultCallback<*>)

    private val porCodigo = HashMap<Int, Registrado>()
    private val codigos = HashMap<String, Int>()
    // Request codes above the 16 bits that older callers use by hand.
    private var siguiente = 0x10000

    abstract fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I)

    fun <I, O> register(
        key: String,
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        val codigo = codigos.getOrPut(key) { siguiente++ }
        porCodigo[codigo] = Registrado(contract, callback)
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                check(porCodigo[codigo] != null) { "Attempting to launch an unregistered ActivityResultLauncher" }
                onLaunch(codigo, contract, input)
            }

            // The key keeps its request code, as in androidx: a result launched before the caller registers
            // again (a composable's launcher does on each new contract) reaches the new callback.
            override fun unregister() {
                porCodigo.remove(codigo)
            }
        }
    }

    /** false if no launcher has this request code. */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val r = porCodigo[requestCode] ?: return false
        @Suppress("UNCHECKED_CAST")
        (r.callback as ActivityResultCallback<Any?>).onActivityResult(r.contrato.parseResult(resultCode, data))
        return true
    }
}
