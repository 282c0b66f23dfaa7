package com.zaldetec.nativa.addons.app

/** Un vídeo hallado en Telegram; [cola] guarda, como JSON, lo que hace falta para abrirlo. */
data class VideoDeTelegram(
    val nombre: String,
    val tamano: Long,
    val mime: String,
    val texto: String,
    val canal: String,
    val fecha: Long,
    val cola: String,
)
