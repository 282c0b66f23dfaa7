// Stand-in for Compose UI's Android-only androidx.compose.ui.viewinterop.AndroidView: the View made by
// [factory] is added to LocalView (the activity's content FrameLayout) and laid out over the place the
// composable takes; it is removed and handed to [onRelease] when it leaves the composition. The View
// is not drawn into the scene's image.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import kotlin.math.roundToInt

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    onRelease: (T) -> Unit = {},
) {
    val contexto = LocalContext.current
    val anfitrion = LocalView.current as ViewGroup
    val vista = remember { factory(contexto) }
    DisposableEffect(vista) {
        anfitrion.addView(vista)
        onDispose {
            anfitrion.removeView(vista)
            onRelease(vista)
        }
    }
    Box(modifier.onGloballyPositioned { c ->
        val r = c.boundsInRoot()
        val ancho = r.width.roundToInt()
        val alto = r.height.roundToInt()
        vista.measure(
            View.MeasureSpec.makeMeasureSpec(ancho, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(alto, View.MeasureSpec.EXACTLY),
        )
        vista.layout(r.left.roundToInt(), r.top.roundToInt(), r.left.roundToInt() + ancho, r.top.roundToInt() + alto)
    })
}
