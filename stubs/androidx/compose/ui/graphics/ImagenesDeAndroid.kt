// Stand-in for Compose UI's Android-only graphics conversions: ImageBitmap.asAndroidBitmap,
// android.graphics.Bitmap.asImageBitmap and TileMode.toAndroidTileMode. On desktop an ImageBitmap is a
// Skia bitmap, so the bitmaps are copied pixel by pixel (ARGB) instead of shared.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import android.graphics.Shader
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ImageBitmap.asAndroidBitmap(): Bitmap {
    val pixeles = IntArray(width * height)
    readPixels(pixeles)
    return Bitmap.createBitmap(pixeles, width, height, Bitmap.Config.ARGB_8888)
}

fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixeles = IntArray(width * height)
    getPixels(pixeles, 0, width, 0, 0, width, height)
    // ARGB ints written little-endian are the bytes B, G, R, A of Skia's BGRA_8888.
    val bytes = ByteBuffer.allocate(pixeles.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(pixeles)
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    skia.installPixels(bytes.array())
    return skia.asComposeImageBitmap()
}

fun TileMode.toAndroidTileMode(): Shader.TileMode = when (this) {
    TileMode.Repeated -> Shader.TileMode.REPEAT
    TileMode.Mirror -> Shader.TileMode.MIRROR
    TileMode.Decal -> Shader.TileMode.DECAL
    else -> Shader.TileMode.CLAMP
}
