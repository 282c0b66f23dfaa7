/*
 * Runs two discoveries at once, one on a daemon thread and mDNS on the caller, and both feed a
 * shared id set and list through BuscarCallback. addTele keeps only the first tele seen for each
 * id, logs it and passes it to alHallar. After mDNS returns, the caller waits a bounded time for
 * the thread and returns a copy of the list.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App
import java.util.Collections

// Busca a la vez por Android (en un hilo aparte) y por mDNS; el set compartido
// evita que una tele salga dos veces.
internal suspend fun buscarSuspend(
    espera: Long,
    app: App,
    alHallar: (AirPlay.Tele) -> Unit
): List<AirPlay.Tele> {
    AirPlay.registro = { s -> logLambda(s) }
    // Both are synchronized because the discovery thread and the caller add to them concurrently.
    val set = Collections.synchronizedSet(HashSet<String>())
    val list = Collections.synchronizedList(ArrayList<AirPlay.Tele>())
    val thread = Thread(
        ({ startSearch(app, espera, set, list, alHallar) }),
        "airplay: nsd"
    )
    // As a daemon, a discovery that is still running does not keep the process alive.
    thread.isDaemon = true
    thread.start()
    try {
        // A failure here is only logged, so results from the Android thread are still collected
        // and returned.
        AirPlay.buscar(espera) { BuscarCallback(set, list, alHallar, 1).invoke(it) }
    } catch (e: Exception) {
        apuntar("AirPlay: no se puede buscar (${e.javaClass.simpleName}: ${e.message})")
    }
    // The join is bounded: with espera 5000 it waits at most 6500 ms, and a thread still running
    // after that is left behind.
    thread.join(espera + 1500)
    // The copy is taken while holding the list's lock, since copying iterates and a synchronized
    // list needs a manual lock for that.
    return synchronized(list) { list.toList() }
}

private fun logLambda(s: String) {
    apuntar(s)
}

private fun startSearch(
    app: App,
    espera: Long,
    set: MutableSet<String>,
    list: MutableList<AirPlay.Tele>,
    function: (AirPlay.Tele) -> Unit
) {
    try {
        EnTeleAirPlay.porAndroid(app, espera, BuscarCallback(set, list, function, 0))
    } catch (e: Exception) {
        apuntar("AirPlay: Android no busca (${e.javaClass.simpleName})")
    }
}

private fun androidLambda(
    set: MutableSet<String>,
    list: MutableList<AirPlay.Tele>,
    function: (AirPlay.Tele) -> Unit,
    tele: AirPlay.Tele
) {
    addTele(set, list, function, tele, "Android")
}

internal fun lambdaAndroid(
    set: MutableSet<String>,
    list: MutableList<AirPlay.Tele>,
    function: (AirPlay.Tele) -> Unit,
    tele: AirPlay.Tele
): Any = androidLambda(set, list, function, tele)

// Corre en paralelo con la búsqueda de Android y contra el mismo set, así que
// una tele no vuelve a salir dos veces.
private fun mdnsLambda(
    set: MutableSet<String>,
    list: MutableList<AirPlay.Tele>,
    function: (AirPlay.Tele) -> Unit,
    tele: AirPlay.Tele
) {
    addTele(set, list, function, tele, "mDNS")
}

internal fun lambdaMdns(
    set: MutableSet<String>,
    list: MutableList<AirPlay.Tele>,
    function: (AirPlay.Tele) -> Unit,
    tele: AirPlay.Tele
): Any = mdnsLambda(set, list, function, tele)

private fun addTele(
    set: MutableSet<String>,
    list: MutableList<AirPlay.Tele>,
    function: (AirPlay.Tele) -> Unit,
    tele: AirPlay.Tele,
    s: String
) {
    // On the synchronized set, add is atomic and returns false for an id already seen, so a tele
    // reported by both sources is only handled once.
    if (set.add(tele.id)) {
        list.add(tele)
        val nombre = tele.nombre
        val sequence: CharSequence = tele.modelo
        // An empty model is shown as "sin modelo" in the log line.
        val sDesconocido = if (sequence.length == 0) "sin modelo" else sequence
        val direccion = tele.direccion
        val puerto = tele.puerto
        val s2 = if (AirPlay.esV2(tele.txt)) "AirPlay 2" else "AirPlay 1"
        val publicos = AirPlay.datosPublicos(tele.txt)
        apuntar("AirPlay: $nombre ($sDesconocido) en $direccion:$puerto por $s \u00b7 $s2 \u00b7 $publicos")
        function(tele)
    }
}
