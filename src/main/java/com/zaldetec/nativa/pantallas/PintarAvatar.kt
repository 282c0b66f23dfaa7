package com.zaldetec.nativa.pantallas

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.AvataresPropios
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pinta la imagen del texto y la fija en el estado; si tarda más de 350 ms, marca el estado como lento. */
internal suspend fun CoroutineScope.pintarAvatar(ctx: Context, texto: String, lento: MutableState<Boolean>, imagen: MutableState<Bitmap?>, imagenDe: MutableState<String?>) {
    // The timer fires only if painting takes more than 350 ms, so quick paints never show the slow
    // state.
    val rapido = launch { kotlinx.coroutines.delay(350); lento.value = true }
    kotlinx.coroutines.delay(30)
    val img = AvataresPropios.pintar(ctx, texto)
    rapido.cancel()
    // A null image keeps the previous image and its text. The slow flag is still cleared.
    if (img != null) { imagen.value = img; imagenDe.value = texto }
    lento.value = false
}
