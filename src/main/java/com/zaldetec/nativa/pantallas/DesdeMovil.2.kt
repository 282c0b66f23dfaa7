package com.zaldetec.nativa.pantallas

import android.util.Base64
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.accesoDeCodigo
import com.zaldetec.nativa.addons.Servidor
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Salvapantallas
import java.util.regex.Pattern
import kotlinx.coroutines.delay

/** Lo pegado desde el móvil: se mete por el sitio que toca según el tipo. */
suspend fun anadirLoPegado(texto: String) =
    if (esDeBot(texto)) {
        // bot (json con "addon": "Bot" o acceso que lo lleva): se añade como bot
        Bots.anadirJson(texto) to false
    } else Addons.anadir(texto)

fun esDeBot(texto: String): Boolean {
    if (texto.startsWith("{") &&
        Pattern.compile("\"addon\"\\s*:\\s*\"Bot\"").matcher(texto).find()) return true
    // The prefix check ignores case. 13 is the length of "playerstream:", so payload is everything
    // after it.
    if (Servidor.esAcceso(texto) && texto.lowercase().startsWith("playerstream:")) {
        val payload = texto.substring(13)
        val esBot = try {
            // Restores the '=' padding that URL-safe Base64 may drop: a 10-char payload gets 2, a
            // 12-char one none. Text that fails to decode is simply not treated as a bot.
            val bytes = Base64.decode(payload + "=".repeat((4 - payload.length % 4) % 4), Base64.URL_SAFE)
            bytes.toString(Charsets.UTF_8).contains("\"Bot\"")
        } catch (_: Exception) { false }
        if (esBot) return true
    }
    return Bots.esJson(texto)
}

/** Texto de lo que se va a hacer con lo pegado. */
fun queSeHaceAlAnadir(texto: String): String = when {
    // This must stay before the access check, because a bot access also passes esAcceso and would
    // otherwise be reported as a server connection.
    esDeBot(texto) -> "Poniendo el bot..."
    Servidor.esAcceso(texto) || accesoDeCodigo(texto) != null -> "Conectando con el servidor..."
    else -> "Mirando el addon..."
}

/** "Añadir desde el móvil": botón que muestra un QR con la dirección a la que el móvil envía lo pegado. */
@Composable
fun AnadirDesdeMovil(app: App) {
    val estado = DesdeMovil
    val abierto = estado.abierto

    Linea {
        if (abierto == null) BotonTexto("Añadir desde el móvil", Icons.Filled.QrCode, onClick = { estado.abrir(app) })
        else BotonTexto("Cancelar", Icons.Filled.Close, color = Piel.TENUE, onClick = { estado.cerrar("") })
    }

    if (abierto != null) {
        // This resets with each new code, so the minutes shown count from that opening.
        var ahora by remember(abierto) { mutableLongStateOf(System.currentTimeMillis()) }

        // Keyed on the open code, so a new opening restarts the countdown. The first check runs
        // one second in.
        LaunchedEffect(abierto) {
            delay(1000)
            while (true) {
                ahora = System.currentTimeMillis()
                if (ahora >= abierto.hasta) {
                    // caducó: se cierra con un aviso
                    estado.cerrar("El código ha caducado. Vuelve a pulsar «Añadir desde el móvil».", abierto.codigo)
                    return@LaunchedEffect
                }
                // mientras se muestra el QR no salta el salvapantallas
                Salvapantallas.setUltima(ahora)
                delay(1000)
            }
        }
        // al irse, se cierra el de este código
        DisposableEffect(abierto) { onDispose { estado.cerrar(null, abierto.codigo) } }

        Qr(
            abierto.url,
            "Escanéalo con el móvil (en la misma wifi que la tele) o escribe esa dirección en su navegador. " +
                "Allí, pega la dirección del addon, el JSON o la línea del acceso, o su código, y pulsa «Enviar a la tele».",
        )
        // Rounds up and never shows less than 1: 90000 ms left shows 2 min, and 30000 ms shows 1.
        Nota("El código caduca en ${maxOf(1, ((abierto.hasta - ahora) / 60000).toInt() + 1)} min.")
        val recibiendo = estado.recibiendo
        if (recibiendo != null) Nota(recibiendo, 12f, Piel.AMARILLO)
    } else if (estado.dice.isNotEmpty()) {
        Nota(estado.dice, 12f, Piel.AMARILLO)
    }

    Nota(
        "Si ya se añadió en otro dispositivo con la misma cuenta de PlayerStream, se sincroniza automáticamente."
    )
}
