/*
 * Routes pointer taps on an element to the navigator: tap and long press both set porToque, report
 * activity and focus the element, then run alPulsar or alMenu; every press also goes through
 * tocarGestos.
 */
package com.zaldetec.nativa.nav

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TocarManejador(private val nav: Navegador, private val el: ElementoUi) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // On tap, latido runs before alPulsar and only when alPulsar is set.
        detectTapGestures(
            onLongPress = {
                nav.porToque = true
                nav.alActividad?.invoke()
                nav.enfocarPorToque(el)
                el.alMenu?.invoke()
            },
            onPress = { tocarGestos(nav, el) },
            onTap = {
                nav.porToque = true
                nav.alActividad?.invoke()
                nav.enfocarPorToque(el)
                if (el.alPulsar != null) nav.latido(el)
                el.alPulsar?.invoke()
            }
        )
    }
}
