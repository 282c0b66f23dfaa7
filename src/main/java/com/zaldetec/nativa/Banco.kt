/*
 * Runs a playback benchmark: it starts a video source in MotorNativo, runs at most one one-shot
 * mode chosen by the extras map, and otherwise plays the motor's address in the app's player while
 * logging measurements. Banco holds the state: the first effect prepares the source and sets url,
 * which swaps the status text for Reproduccion. The player handed back through alCrear starts a
 * second effect that polls it every 250 ms and logs start-up, seeks, stalls and a status line
 * every 5 s. The helpers build the session, parse settings strings, pick a Telegram group of parts
 * and download a URL to a local file with resume.
 */
package com.zaldetec.nativa

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetec.motor.telegram.Grammers
import com.zaldetec.nativa.addons.local.CajaLocal
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.pantallas.PruebaLigero
import com.zaldetec.nativa.reproductor.DetallesVideo
import com.zaldetec.nativa.reproductor.Opciones
import com.zaldetec.nativa.reproductor.Reproduccion
import com.zaldetec.nativa.reproductor.Reproductor
import com.zaldetec.nativa.reproductor.SesionVideo
import com.zaldetec.nativa.reproductor.SiguienteCapitulo
import com.zaldetec.nativa.telegram.ReglasPartes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.TreeMap
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun Banco(extras: Map<String, Any?>, alSalir: () -> Unit) {
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()
    // Stays null until the source is ready; while it is null, only the status screen is drawn.
    var url by remember { mutableStateOf<String?>(null) }
    var texto by remember { mutableStateOf("Preparando…") }
    // Kept as a State object rather than a delegate so arrancarFuente can write it from the IO
    // thread; once it is non-null, the status screen shows the QR prompt instead of texto.
    val qrEstado = remember { mutableStateOf<String?>(null) }
    var qr by qrEstado
    // el reproductor de la app, para medirlo desde el banco
    var rep by remember { mutableStateOf<Reproductor?>(null) }
    val partesTgEstado = remember { mutableStateOf<List<Long>>(emptyList()) }
    var partesTg by partesTgEstado
    // Remembered so that one motor survives recomposition. paralelos falls back to 8 when it is
    // missing or not an Int, so the String "8" also gives 8; only colchon equal to "libre" passes
    // true.
    val motor = remember {
        MotorNativo((extras["paralelos"] as? Int) ?: 8, extras["colchon"] == "libre")
    }
    // Fixed at first composition; the start-up and "motor listo" times are measured from it.
    val reloj = remember { System.currentTimeMillis() }
    // Start offset in seconds; a missing or non-numeric extra gives 0.0.
    val empezar = extras["empezar"]?.toString()?.toDoubleOrNull() ?: 0.0

    // Stops the motor when Banco leaves composition, which also covers leaving through alSalir.
    DisposableEffect(Unit) { onDispose { motor.parar() } }

    // Runs once. limpiar returns before the motor starts. Otherwise the source starts on IO, then
    // convertir, conversor_cierres and enviar_ligero are checked in that order, each returning
    // early, so only the first one present runs. url is set only when none of them is present.
    LaunchedEffect(Unit) {
        val modo = extras["modo"]?.toString() ?: "motor"
        apunta("modo $modo · ajustes ${extras["ajustes"] ?: ""} · desde ${empezar.toInt()} s · colchón ${extras["colchon"] ?: "pequeño"}")
        if (modo == "limpiar") {
            val local = java.io.File(contexto.filesDir, "banco_local.psl")
            // Length is read before the delete; File.length gives 0 for a missing file.
            val gb = local.length() / 1e9
            apunta("limpio: ${local.name} ${if (local.delete()) "borrado (${f("", gb)}" else "no estaba"}")
            texto = "Limpio"
            return@LaunchedEffect
        }
        try {
            withContext(Dispatchers.IO) {
                arrancarFuente(motor, modo, extras, contexto, reloj, qrEstado, partesTgEstado)
            }
            apunta("motor listo a los ${System.currentTimeMillis() - reloj}")
            // Modo conversor: convierte N trozos.
            val convertirN = extras["convertir"]?.toString()?.toIntOrNull()
            if (convertirN != null) {
                texto = "Convirtiendo $convertirN trozos…"
                val res = withContext(Dispatchers.IO) { medirDesdeExtras(contexto, motor, convertirN, extras) }.toString()
                apunta("CONVERTIR $res"); texto = res
                return@LaunchedEffect
            }
            // Modo prueba de los cierres del conversor.
            if (extras["conversor_cierres"] != null) {
                texto = "Probando los cierres del conversor…"
                // A failure becomes "ERROR …" text, so it shows on screen instead of reaching the
                // outer catch.
                val res = try {
                    PruebaLigero.probarCierres(contexto, motor)
                } catch (e: Exception) { "ERROR $e" }
                apunta("CIERRES $res")
                texto = res
                return@LaunchedEffect
            }
            // Modo envío de lo convertido: al acabar, sale.
            val enviarLigero = extras["enviar_ligero"]?.toString()
            if (enviarLigero != null) {
                texto = "Enviando convertido a $enviarLigero"
                val saltosCaliente = ArrayList<Pair<Double, Double>>()
                // Each comma piece must yield two numbers; a piece that does not is dropped.
                extras["saltos"]?.toString()?.split(',')?.forEach { t ->
                    val p = t.split(*charArrayOf())
                    val a = p.getOrNull(0)?.toDoubleOrNull(); val b = p.getOrNull(1)?.toDoubleOrNull()
                    if (a != null && b != null) saltosCaliente.add(Pair(a, b))
                }
                val res = try {
                    val minutos = extras["minutos"]?.toString()?.toDoubleOrNull() ?: 3.0
                    PruebaLigero.probar(contexto, motor, enviarLigero, empezar, minutos, saltosCaliente)
                } catch (e: Exception) { "ERROR $e" }
                apunta("ENVIAR_LIGERO $res")
                texto = res
                // Unlike the other modes, this one closes the screen when it finishes.
                alSalir()
                return@LaunchedEffect
            }
            // Setting url recomposes Banco into the player branch.
            url = motor.direccion
        } catch (e: Exception) {
            texto = "Error: $e"
            apunta("ERROR $e")
        }
    }

    // Medidor: cada 5 s apunta el estado; apunta también el arranque, los saltos y los parones.
    LaunchedEffect(rep) {
        val r = rep ?: return@LaunchedEffect
        // Frame count at the last status line; the difference over 5 s gives fps.
        var df = r.fotogramas().first
        var arranca = false
        var cargandoDesde = 0L
        var prox = System.currentTimeMillis() + 5000
        // Planned seeks come from the same saltos extra, read here as single numbers: "600,1200"
        // gives [600.0, 1200.0].
        var saltos = extras["saltos"]?.toString()?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() } ?: emptyList()
        var proxSalto = 0L
        var esperandoSalto: Pair<Double, Long>? = null   // (destino, desde cuándo)
        // -1 means there is no earlier reading, so the first sample never counts as a jump.
        var posPrevio = -1.0
        while (true) {
            delay(250)
            val pos = r.posMs / 1000.0
            val cargando = r.estado == "cargando"
            // un salto de más de 3 s entre dos lecturas también se mide
            if (arranca && esperandoSalto == null && posPrevio >= 0 && abs(pos - posPrevio) > 3) {
                esperandoSalto = Pair(pos, System.currentTimeMillis())
            }
            posPrevio = pos
            // Start counts once the player is playing and the position has passed empezar by 0.3
            // s; with empezar 120 it needs pos > 120.3. The first planned seek is due 12 s later.
            if (!arranca && r.reproduciendo && pos > empezar + 0.3) {
                arranca = true
                val seg = (System.currentTimeMillis() - reloj) / 1000.0
                apunta(f("", seg))
                proxSalto = System.currentTimeMillis() + 12000
            }
            // A seek ends when the position lands in [pedido+0.5, pedido+6) and the player is not
            // loading; a seek to 600 completes between 600.5 and just under 606.
            esperandoSalto?.let { (pedido, cuando) ->
                if (pos >= pedido + 0.5 && pos < pedido + 6 && !cargando) {
                    val func = (System.currentTimeMillis() - cuando) / 1000.0
                    apunta("SALTO a ${pedido.toInt()}${f("", func)}")
                    esperandoSalto = null
                }
            }
            if (arranca) {
                // cargandoDesde of 0 means no stall is open. Loading opens one and its end logs
                // the duration. This only happens after start, so the initial load is not counted
                // as a stall.
                if (cargando && cargandoDesde == 0L) cargandoDesde = System.currentTimeMillis()
                if (!cargando && cargandoDesde != 0L) {
                    val durac = (System.currentTimeMillis() - cargandoDesde) / 1000.0
                    // The stall is tagged as following a seek if a seek is still pending.
                    val razon = if (esperandoSalto != null) " (tras un salto)" else ""
                    apunta("PARON ${pos.toInt()}${f("", durac)}$razon")
                    cargandoDesde = 0L
                }
            }
            // Planned seeks are taken from the front one at a time, each at least 12 s after start
            // or after the previous planned seek.
            if (arranca && saltos.isNotEmpty() && System.currentTimeMillis() >= proxSalto) {
                val dest = saltos.first(); saltos = saltos.drop(1)
                apunta("SALTO pedido a ${dest.toInt()}")
                esperandoSalto = Pair(dest, System.currentTimeMillis())
                r.saltar((dest * 1000).toLong())
                proxSalto = System.currentTimeMillis() + 12000
                // Launched on the composition scope so the extra logging does not hold up this
                // poll loop.
                alcance.launch { apuntarTrasEspera(motor, dest, r, partesTgEstado) }
            }
            if (System.currentTimeMillis() >= prox) {
                val (df2, dc2) = r.fotogramas()
                // Advanced by a fixed 5000 instead of from now, so the 5 s cadence holds even when
                // a pass runs late.
                prox += 5000
                val e = motor.estado()
                val rt = Runtime.getRuntime()
                // shr 20 turns bytes into MiB.
                val heap = (rt.totalMemory() - rt.freeMemory()) shr 20
                val heapMax = rt.maxMemory() shr 20
                // Each !! throws if motor.estado() lacks that key.
                apunta("ESTADO pos ${pos.toInt()}${f("", r.colchonMs / 1000.0)}${f("", (df2 - df) / 5.0)} fps · perdidos $dc2${f("", e["velocidad"]!!)}${f("", e["ram_mb"]!!)} MB · montón $heap/$heapMax MB · listo delante ${f("", e["delante_mb"]!!)}${f("", e["principal_mb"]!!)} MB · lectores ${e["lectores"]} · en vuelo ${e["en_vuelo"]} · fallos ${e["fallos"]}" +
                        (if (cargando) " · CARGANDO" else ""))
                df = df2
            }
        }
    }

    val dir = url
    if (dir == null) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            val t = if (qr != null) "Telegram: escanea el QR (el PC lo enseña)" else texto
            Text(t, color = Color.White, fontSize = 18.sp, modifier = Modifier.padding(24.dp))
        }
        return
    }

    // Settings are parsed once from the ajustes extra.
    val opciones = remember { Opciones(leerAjustes(extras["ajustes"]?.toString() ?: "")) }
    // Starts at chapter 1; the session's siguiente callback increments it.
    var capitulo by remember { mutableIntStateOf(1) }
    // capitulo is a key of remember, so each chapter gets a new session over the same address.
    val video = remember(dir, capitulo) { sesion(dir, extras, motor, capitulo, empezar) { capitulo++ } }
    // Cada capítulo, con su pantalla del reproductor nueva.
    key(video) {
        Reproduccion(
            sesion = video,
            opciones = opciones,
            alSalir = alSalir,
            alCrear = { r ->
                rep = r
                apunta("reproductor: el de la app (ExoPlayer)")
            },
        )
    }
}

/**
 * Builds the session for chapter ep over the same address; ep changes only the title suffix and
 * whether a next chapter is offered.
 */
private fun sesion(dir: String, extras: Map<String, Any?>, motor: MotorNativo, ep: Int, empezar: Double, alSiguiente: () -> Unit): SesionVideo {
    val titulo = "Stranger Things · 1x0$ep"
    val detalles = DetallesVideo(
        titulo = "Stranger Things",
        capitulo = "Temporada 1 · Capítulo 1 · Capítulo de prueba",
        sinopsis = "Capítulo de prueba (banco): un niño desaparece en Hawkins y sus amigos, su familia y la policía lo buscan.",
    )
    // intro and creditos are added only when their extras parse to exactly two numbers.
    val tramos = buildMap {
        tramo(extras["intro"])?.let { put("intro", it) }
        tramo(extras["creditos"])?.let { put("creditos", it) }
    }
    return SesionVideo(
        titulo = titulo,
        url = dir,
        etiqueta = "4K · 26,6 GB · Español, Inglés",
        desdeSeg = empezar,
        // Los tramos se ofrecen para saltar, sin saltarlos solos.
        saltos = tramos.mapValues { Pair(listOf(it.value), false) },
        // El siguiente capítulo del banco es el mismo vídeo.
        siguiente = if (ep < 4) SiguienteCapitulo("Stranger Things · 1x0${ep + 1}", { alSiguiente(); null }) else null,
        detalles = detalles,
        alProgreso = { seg, dur -> apunta("PROGRESO ${seg.toInt()} / ${dur.toInt()}") },
        alVisto = { apunta("VISTO") },
    )
}

/**
 * "30, 90" gives (30.0, 90.0); "30", "30,x" (x is dropped by mapNotNull) and "1,2,3" give null, as
 * does a null input.
 */
private fun tramo(v: Any?): Pair<Double, Double>? {
    val p = v?.toString()?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() } ?: return null
    return if (p.size == 2) Pair(p[0], p[1]) else null
}

/**
 * All benchmark output goes to Log.i under the tag PlayerStream, prefixed with "BANCO".
 */
fun apunta(s: String) = Log.i("PlayerStream", "BANCO $s")

// Apunta en qué parte del archivo anda el motor tras un salto.
internal fun apuntaDonde(motor: MotorNativo, dest: Double, partes: List<Long>, pos: Double) {
    // The cast throws if principal_mb is missing or is not a Double.
    val principal = motor.estado()["principal_mb"] as Double
    // Adds up part sizes in bytes until the total passes principal MB × 1e6, and n is the 1-based
    // index of that part. With parts [1e9, 1e9] and principal 1500, the first sum of 1e9 is not
    // past 1.5e9 and the second sum of 2e9 is, so n is 2. If the total never passes, n stays the
    // last part.
    val parte = if (partes.isNotEmpty()) {
        var n = partes.size
        var suma = 0.0
        var i = 0
        for (t in partes) {
            i++
            suma += t.toDouble()
            if (1e6 * principal < suma) {
                n = i
                break
            }
        }
        " · parte " + String.format("", n)
    } else {
        ""
    }
    apunta("DONDE tras saltar a ${dest.toInt()} s: motor en ${f("", principal)}$parte · pos ${pos.toInt()}")
}

// Busca en Telegram y se queda con el grupo de partes seguidas que más pesa: (nombre, partes, tamaños).
internal fun buscarEnTelegram(consulta: String): Triple<String, List<Int>, List<Long>>? {
    val docs = JSONArray(Grammers.buscar(consulta))
    // Documents are grouped by chat plus base name, then by part number; a later document with the
    // same key and part replaces an earlier one.
    val grupos = HashMap<String, HashMap<Int, JSONObject>>()
    val nombres = HashMap<String, String>()
    val patron = Regex("")
    for (i in 0 until docs.length()) {
        val doc = docs.getJSONObject(i)
        val nombre = doc.optString("nombre")
        val tamano = doc.optLong("tamano")
        val chat = doc.optString("chat")
        val centro = doc.optInt("")
        apunta("telegram documento: $nombre ($tamano bytes, chat $chat, centro $centro)")
        val m = patron.find(nombre)
        // Without a match, the whole name is the base and the part is 1.
        val base = m?.groupValues?.get(1) ?: nombre
        val parte = m?.groupValues?.get(2)?.toIntOrNull() ?: 1
        val clave = doc.optString("chat") + "|" + base
        grupos.getOrPut(clave) { HashMap() }[parte] = doc
        nombres[clave] = base
    }
    // A group stays only if ReglasPartes.seguidas accepts its sorted part numbers. The heaviest by
    // summed tamano wins, and no surviving group gives null.
    val seguidas = grupos.filter { ReglasPartes.seguidas(it.value.keys.sorted()) }
    val mejor = seguidas.maxByOrNull { g -> g.value.values.sumOf { it.optLong("tamano") } }?.key ?: return null
    // TreeMap sorts by part number, so both returned lists line up in ascending part order.
    val partes = TreeMap(grupos[mejor]!!)
    val nombre = nombres[mejor]!!
    return Triple(nombre, partes.values.map { it.getInt("") }, partes.values.map { it.getLong("tamano") })
}

// Extrae los extras del banco de un Intent, o null si no traen url ni modo.
fun extrasDeBanco(intent: Intent?): Map<String, Any?>? {
    val extras = intent?.extras
    // A null intent, a missing bundle, or a bundle with neither url nor modo gives null.
    if (extras == null || (!extras.containsKey("url") && !extras.containsKey("modo"))) return null
    // Every key is copied with the value exactly as the Bundle returns it.
    return extras.keySet().associateWith { extras.get(it) }
}

// `String.format` con `Locale.ROOT`.
internal fun f(plantilla: String, vararg args: Any): String = String.format(Locale.ROOT, plantilla, *args)

// Descarga la URL a banco_local.psl con la llave de prueba, siguiendo por donde se quedó.
internal fun guardarComoLocal(contexto: Context, url: String): File {
    // The key is set in CajaLocal before the writer below is created.
    CajaLocal.ponerLlaveDePrueba(SecretKeySpec(ByteArray(32) { (it * 7 + 3).toByte() }, "AES"))
    val archivo = File(contexto.filesDir, "banco_local.psl")
    // A one-byte range probe reads the total size from the text after the last '/' in
    // Content-Range, so "bytes 0-0/5000" gives 5000. A missing header throws with the HTTP code.
    val tam = URL(url).openConnection() as HttpURLConnection
    tam.setRequestProperty("Range", "bytes=0-0")
    val total = tam.getHeaderField("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull()
        ?: error("sin tamaño (HTTP ${tam.responseCode})")
    tam.disconnect()
    val escritor = CajaLocal.Escritor(archivo, total)
    // The writer's desde is the offset to resume from; at or past total, the file is closed and
    // returned without downloading.
    if (escritor.desde >= total) {
        escritor.acabar()
        apunta("local: ya guardado (${f("", total / 1e9)}")
        return archivo
    }
    val inicio = System.currentTimeMillis()
    val con = URL(url).openConnection() as HttpURLConnection
    // An open-ended range from desde fetches only the missing tail.
    con.setRequestProperty("Range", "bytes=${escritor.desde}-")
    val buf = ByteArray(1048576)
    var hecho = escritor.desde
    var ultimo = hecho
    con.inputStream.use { entrada ->
        while (true) {
            val n = entrada.read(buf)
            if (n < 0) break
            escritor.escribir(buf, 0, n)
            hecho += n
            // Progress is logged after each 500 MB or so; ultimo marks the byte count at the last
            // log line.
            if (hecho - ultimo > 500000000L) {
                apunta("local: guardando ${f("", hecho / 1e9)}${f("", total / 1e9)}")
                ultimo = hecho
            }
        }
    }
    escritor.acabar()
    apunta("local: guardado ${f("", total / 1e9)}${(System.currentTimeMillis() - inicio) / 1000}")
    return archivo
}

// Lee "clave=valor": true/false, [] y listas con comas, enteros, decimales o texto.
fun leerAjustes(s: String): Map<String, Any> =
    s.split(*charArrayOf()).mapNotNull { parte ->
        val i = parte.indexOf('=')
        if (i <= 0) return@mapNotNull null
        val clave = parte.substring(0, i).trim()
        val valor = parte.substring(i + 1).trim()
        val v: Any = when {
            valor == "true" -> true
            valor == "false" -> false
            valor == "[]" -> emptyList<String>()
            valor.contains(',') -> valor.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            else -> valor.toIntOrNull() ?: valor.toDoubleOrNull() ?: valor
        }
        Pair(clave, v)
    }.toMap()
