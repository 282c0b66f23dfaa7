// Stand-in for Compose UI's Android-only AndroidUiDispatcher: Main is the main thread's dispatcher with a
// frame clock that follows the Choreographer, so withFrameNanos works in a scope made from it.
package androidx.compose.ui.platform

import android.view.Choreographer
import androidx.compose.runtime.MonotonicFrameClock
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine

class AndroidUiDispatcher private constructor() {
    companion object {
        val Main: CoroutineContext by lazy { Dispatchers.Main + RelojDeCuadros }
    }
}

private object RelojDeCuadros : MonotonicFrameClock {
    override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R =
        suspendCancellableCoroutine { c ->
            val llamada = Choreographer.FrameCallback { t -> c.resumeWith(runCatching { onFrame(t) }) }
            Choreographer.getInstance().postFrameCallback(llamada)
            c.invokeOnCancellation { Choreographer.getInstance().removeFrameCallback(llamada) }
        }
}
