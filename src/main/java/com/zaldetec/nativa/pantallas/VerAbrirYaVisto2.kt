package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.motor.MotorNativo

/**
 * Lee de Telegram solo la parte indicada por índice, desde la posición dada.
 * Captura la lista de partes ya armada arriba.
 */
internal class VerAbrirYaVisto2(private val tg: List<MotorNativo.ParteTg>) : suspend (Int, Long, Int) -> Any? {
    /**
     * p1 must be within 0 until tg.size, or tg[p1] throws IndexOutOfBoundsException. Only that one
     * part is read.
     */
    override suspend fun invoke(p1: Int, p2: Long, p3: Int): Any? = leerDeTelegram(listOf(tg[p1]), p2, p3)
}
