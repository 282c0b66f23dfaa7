/*
 * Handles a request from another device to put a channel on this TV. When the request comes from
 * the same account, it starts the channel here at once through EnTele.ponerCanalAqui. Otherwise it
 * opens an overlay dialog that names the sender. The channel then starts only if the user taps
 * "Ver aquí".
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Beste gailu batek kanal bat bidaltzen duenean: kontukoa bada, hemen jartzen da
 * zuzenean; bestela, erabiltzaileari galdetzen zaio.
 */
internal class EnTeleAtenderDicho1(
  private val deLaCuenta: Boolean,
  private val app: App,
  private val clave: String?,
  private val nombreCanal: String?,
  private val grupo: String?,
  private val directo: JSONObject?,
  private val o: JSONObject,
) {
  public suspend operator fun invoke(p1: CoroutineScope) {
    if (deLaCuenta) {
      // The !! asserts that clave, nombreCanal and grupo are non-null. If any is null, a
      // NullPointerException is thrown before EnTele.ponerCanalAqui is called.
      EnTele.ponerCanalAqui(app, clave!!, nombreCanal!!, grupo!!, directo)
    } else {
      app.encima("Ver aquí") {
        Dialogo("Enviar a la tele", 520f) {
          // optString returns an empty string when "de" is missing, so an unnamed sender is shown
          // as "Otro dispositivo".
          val txt: String = o.optString("de")
          val quien: String = if (txt.isEmpty()) "Otro dispositivo" else txt
          Texto("$quien quiere poner el canal «$nombreCanal» en esta tele.", 15f, Piel.TEXTO)
          NavFila(nombre = "en tele", separacion = 12.dp) {
            Boton("Ver aquí", {
              // The overlay is closed first, and then the channel is started with the same
              // non-null assertions as the direct path.
              app.cerrarEncima()
              EnTele.ponerCanalAqui(app, clave!!, nombreCanal!!, grupo!!, directo)
            }, Icons.Default.PlayArrow, Estilo.BLANCO)
            // "No" only closes the overlay and does nothing else with the request.
            Boton("No", {
              app.cerrarEncima()
            }, Icons.Default.Close, Estilo.CONTORNO)
          }
        }
      }
    }
  }
}
