/*
 * Starts the native engine, attaches whichever opened source is present and returns the size it
 * reports. The checks run in a fixed order and the first present source wins: AceStream, then
 * Usenet, local file, torrent, direct URL, and Telegram parts last. Sources that serve their own
 * bytes use ponerPropia with a read callback and an alSoltar cleanup. Telegram parts are first
 * probed by Dentro to find the playable range, which may lie inside an archive. The Ref parameters
 * are outputs: nombre, formatoDentro and descomprimido may be overwritten.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.Servidor
import com.zaldetec.nativa.addons.local.CajaLocal
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.motor.Dentro
import com.zaldetec.nativa.motor.Descomprimido
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.motor.MotorTorrent
import com.zaldetec.nativa.motor.NoSePuedeVer
import com.zaldetec.nativa.reproductor.AvisoComprimido
import com.zaldetec.nativa.usenet.UsenetEnMotor
import kotlin.jvm.internal.Ref

suspend fun tamanoDeAbrirYa(
    motor: MotorNativo, deTelegram: Ref.ObjectRef<List<MotorNativo.ParteTg>?>,
    torrent: Ref.ObjectRef<MotorTorrent.Abierto?>,
    local: Ref.ObjectRef<CajaLocal.Lector?>,
    usenet: Ref.ObjectRef<UsenetEnMotor.Puesto?>,
    ace: Ref.ObjectRef<Any?>,
    nombre: Ref.ObjectRef<String>,
    formatoDentro: Ref.ObjectRef<String?>, descomprimido: Ref.ObjectRef<Descomprimido?>,
    url: Ref.ObjectRef<String>, c: Enlace,
    delServer: Ref.ObjectRef<Servidor.Visto?>, deNube: Ref.BooleanRef,
): Long {
    // The engine is started before any check, so it is started even in the AceStream case that
    // returns 0.
    motor.arrancar()
    val parte = deTelegram.element
    val torr = torrent.element
    val localAbierto = local.element
    val usen = usenet.element
    if (ace.element != null) return 0L                               // AceStream: sin tamaño
    // Usenet: se sirve como archivo propio y se cierra al soltar.
    if (usen != null) {
        val tamano = usen.abierta.tamano
        val prop = usen.propia
        val total = motor.ponerPropia(tamano, prop,
            tipoPorFormato(usen.abierta.formato) ?: tipoPorNombre(usen.abierta.nombre))
        motor.alSoltar = { usen.cerrar() }
        return total
    }
    // Archivo local: se sirve como propio; mientras se ve queda marcado.
    if (localAbierto != null) {
        Local.viendo = true
        val total = motor.ponerPropia(localAbierto.tamano,
            MotorNativo.Propia({ pos, len, buf, off, _ -> localAbierto.leer(pos, len, buf, off) }),
            tipoPorNombre(nombre.element))
        // The viewing flag is cleared only here, so it stays set until the engine releases the
        // reader.
        motor.alSoltar = { localAbierto.cerrar(); Local.viendo = false }
        return total
    }
    if (torr != null) {
        val tamano = torr.tamano
        // Torrent: se lee por el motor torrent, con su estado a la vista.
        val total = motor.ponerPropia(tamano,
            MotorNativo.Propia({ pos, len, buf, off, alCancelar ->
                torr.leer(pos, len, buf, off, alCancelar)
            }, { torr.estado() }),
            tipoPorNombre(torr.nombre))
        motor.alSoltar = { MotorTorrent.cerrar(torr) }   // al soltar se cierra
        return total
    }
    if (parte == null) {                                  // enlace directo por URL
        // With a server, torrent, hoster or cloud link, the fourth argument is true and the fifth
        // false. A plain link with none of these passes null and true.
        return motor.poner(url.element, c.cabeceras,
            delServer.element?.tls?.let { MotorNativo.Tls(it.fabrica, it.nombres) },
            if (delServer.element != null || c.torrent || c.hoster || deNube.element) true else null,
            !(delServer.element != null || c.torrent || c.hoster || deNube.element))
    }
    val tamanos = parte.map { it.tamano }
    // A NoSePuedeVer from probing the parts is rethrown as IllegalStateException, keeping only its
    // message.
    val vistoOFalta = try {
        Dentro.deLasPartes(tamanos) { pos, len -> leerDeTelegram(parte, pos, len) }
    } catch (e: NoSePuedeVer) {
        throw IllegalStateException(e.message)
    }
    val vistos = partesVistas(parte, vistoOFalta)
    // tamEf adds up only the parts that partesVistas keeps, and the full-range test below compares
    // against it.
    val tamEf = vistos.sumOf { it.tamano }
    val v = vistoOFalta.donde
    // An empty inner name does not replace the current one.
    v.nombre?.let { if (it.isNotEmpty()) nombre.element = it }
    formatoDentro.element = v.formato
    // Dentro de un comprimido: se descomprime y se sirve como archivo propio.
    v.comprimido?.let { sel ->
        val des = Descomprimido(sel, { pos, len -> leerDeTelegram(vistos, pos, len) })
        descomprimido.element = des
        AvisoComprimido.si = true
        return motor.ponerPropia(des.tamano,
            MotorNativo.Propia({ pos, len, buf, off, alCancelar -> des.leer(pos, len, buf, off, alCancelar) }),
            tipoPorFormato(v.formato) ?: tipoPorNombre(nombre.element))
    }

    // Si el trozo visto es el total de las partes, el largo va como -1.
    val inicio = v.desde
    // If desde is 0 and largo equals tamEf (700 of 700), largo becomes -1. A desde of 10 or a
    // largo of 690 is passed on unchanged.
    val largo = if (v.desde == 0L && v.largo == tamEf) -1L else v.largo
    return motor.ponerTelegram(vistos, inicio, largo,
        tipoPorFormato(v.formato) ?: tipoPorNombre(nombre.element))
}
