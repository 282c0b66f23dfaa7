/*
 * Handles a request from another device to play content here. It uses EnTele.ponerAqui at once
 * when the request comes from the same account. Otherwise it passes the sender's name to
 * EnTele.preguntar, along with the content, link, position and choice.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.reproductor.Eleccion
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Beste gailu batek eduki bat bidaltzen duenean: kontukoa bada, hemen jartzen da;
 * bestela, erabiltzaileari galdetzen zaio.
 */
internal class EnTeleAtenderDicho2(
  private val deLaCuenta: Boolean,
  private val app: App,
  private val q: QueVer,
  private val en: Enlace,
  private val pos: Double,
  private val el: Eleccion?,
  private val o: JSONObject,
) {
  public suspend operator fun invoke(p1: CoroutineScope) {
    if (deLaCuenta) {
      EnTele.ponerAqui(app, q, en, pos, el)
    } else {
      // A missing or empty "de" field becomes "Otro dispositivo".
      val txt: String = o.optString("de")
      val quien: String = if (txt.isEmpty()) "Otro dispositivo" else txt
      EnTele.preguntar(app, quien, q, en, pos, el)
    }
  }
}
