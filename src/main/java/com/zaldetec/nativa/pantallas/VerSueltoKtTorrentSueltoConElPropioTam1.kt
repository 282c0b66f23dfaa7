package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.motor.MotorTorrent

/** Arranca el motor con el torrent abierto como fuente propia y devuelve el tamaño que da el motor. */
private suspend fun torrentSueltoConElPropioTam(motor: MotorNativo, t: MotorTorrent.Abierto): Long {
    motor.arrancar()
    val tama = t.tamano
    // The size kept is the one ponerPropia returns, not necessarily t.tamano; arrancar runs first.
    val tamano = motor.ponerPropia(tama, MotorNativo.Propia(
        leer = { pos, n, dest, desde, alt -> t.leer(pos, n, dest, desde, alt) },
        estado = { t.estado() }
    ))
    // Al soltar el motor se cierra también el torrent.
    motor.alSoltar = { MotorTorrent.cerrar(t) }
    return tamano
}
