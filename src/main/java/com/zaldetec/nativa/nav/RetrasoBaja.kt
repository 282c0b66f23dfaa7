/*
 * Waits 90 milliseconds, then reports the finger-down on the element.
 */
package com.zaldetec.nativa.nav

import kotlinx.coroutines.delay

internal suspend fun retrasoBaja(nav: Navegador, el: ElementoUi) {
        delay(90)
        nav.dedoBaja(el)
    }
