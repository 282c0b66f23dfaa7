// Stand-in for Compose UI's Android-only resource calls: painterResource(id) for bitmap drawables
// (decoded with Skia from the resource's bytes) and colorResource(id), both read through LocalContext's
// Resources.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Image

@Composable
fun painterResource(id: Int): Painter {
    val recursos = LocalContext.current.resources
    return remember(recursos, id) {
        val bytes = recursos.openRawResource(id).use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}

@Composable
fun colorResource(id: Int): Color {
    val contexto = LocalContext.current
    return Color(contexto.resources.getColor(id, contexto.theme))
}
