package com.zaldetec.nativa.pantallas

// Vuelve a servir desde el móvil el vídeo retransmitido de este envío.
private fun mandarContinuoVolver(en: EnvioDlna.Envio) = Retransmisor.volverAServir(en.ctx)
