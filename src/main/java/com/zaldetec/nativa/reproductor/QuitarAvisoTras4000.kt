package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Cancelling within the 4000 ms wait leaves the notice as is; the notice is re-read after the
 * wait.
 */
internal suspend fun quitarAvisoTras4000(focoPlay: FocusRequester, focoRaiz: FocusRequester, avisoDelegate: MutableState<Aviso?>, controlesDelegate: MutableState<Boolean>, alcance: CoroutineScope) {
    delay(4000)
    // Solo se quita si sigue siendo el aviso de "seguir"; cualquier otro
    // aviso no se toca.
    if ((avisoDelegate.value)?.clase == "seguir") quitarAviso(focoPlay, focoRaiz, avisoDelegate, controlesDelegate, alcance)
}
