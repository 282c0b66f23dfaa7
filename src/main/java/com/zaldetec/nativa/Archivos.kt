package com.zaldetec.nativa

import android.net.Uri

/**
 * El selector de archivos del sistema, que pone [MainActivity]: [abrir] lo lanza con los tipos MIME
 * pedidos y lo elegido llega a [alElegir] (null si se cancela). [abrir] da false si no hay selector
 * (en la tele) o no se pudo lanzar.
 */
object Archivos {
    var abrir: ((Array<String>, (Uri?) -> Unit) -> Boolean)? = null
    var alElegir: ((Uri?) -> Unit)? = null
}
