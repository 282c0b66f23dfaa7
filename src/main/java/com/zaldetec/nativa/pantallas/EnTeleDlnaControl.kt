package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Control de una tele DLNA. Las órdenes a la tele se mandan en [Dispatchers.IO]; las pistas y el
 * salto en continuo van por el [EnTeleDlna.Mando], si lo hay.
 */
internal class EnTeleDlnaControl(private val t: EnTeleDlna.TeleDlna, private val m: EnTeleDlna.Mando?) : ControlTele {
    override suspend fun pausar() { withContext(Dispatchers.IO) { EnTeleDlna.pausarT(t) } }
    override suspend fun seguir() { withContext(Dispatchers.IO) { EnTeleDlna.reanudarT(t) } }
    override suspend fun ir(ms: Long) {
        // irAntes returning true means the jump is already done. A false result, or no mando,
        // falls through to the continuous or direct seek.
        m?.irAntes?.invoke(ms)?.let { if (it) return }
        val continuoDesde = EnTeleDlna.continuoDesdeMs
        if (continuoDesde != null && m != null) {
            // En continuo el salto lo hace el mando.
            m.irContinuo.invoke(ms); return
        }
        withContext(Dispatchers.IO) { EnTeleDlna.irT(t, ms) }
    }
    override suspend fun estado() = withContext(Dispatchers.IO) { EnTeleDlna.estadoT(t) }
    override suspend fun pausado() = withContext(Dispatchers.IO) { EnTeleDlna.pausadoT(t) }
    override suspend fun acabado() = withContext(Dispatchers.IO) { EnTeleDlna.acabadoT(t) }
    override suspend fun paradoAMedias() = acabado()
    override suspend fun parar() {
        // vez is bumped and continuous mode is cleared before the TV is stopped and the relay is
        // closed.
        EnTeleDlna.vez++
        EnTeleDlna.continuoDesdeMs = null
        EnTeleDlna.parar(t)
        Retransmisor.cerrar()
    }
    /**
     * Without t.volumen, no request is made and the result is null.
     */
    override suspend fun volumen() = t.volumen?.let { withContext(Dispatchers.IO) { EnTeleDlna.volumenT(t) } }
    // 2% por paso (~50 pasos de 0 a 100%).
    override fun pasoVolumen(): Double = 0.02
    override suspend fun ponerVolumen(nivel: Double) { withContext(Dispatchers.IO) { EnTeleDlna.ponerVolumenT(t, nivel) } }
    override fun audiosTele(): List<PistaTele> = m?.audios?.invoke() ?: emptyList()
    override fun subsTele(): List<PistaTele> = m?.subs?.invoke() ?: emptyList()
    /**
     * A null from poner, or no mando, yields the fixed failure text.
     */
    override suspend fun ponerPista(p: PistaTele): String? =
        m?.poner?.invoke(p) ?: "No se ha podido cambiar en la tele."
}
