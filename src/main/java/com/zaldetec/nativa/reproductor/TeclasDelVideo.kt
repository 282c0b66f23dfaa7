package com.zaldetec.nativa.reproductor

import android.view.KeyEvent

/** El manejador de teclas del vídeo, uno para toda la app: poner otro quita el anterior; null, ninguno. */
object TeclasDelVideo {
    var tecla: ((KeyEvent) -> Boolean)? = null
}
