/*
 * Holds one of nineteen footer composables behind a single Function2, chosen by kind. It calls
 * that composable with the captured app, weight and integer, plus the Composer and integer that
 * Compose passes in. The captured changed value is fixed at construction, while force comes fresh
 * from each call.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.pantallas.ajustesPie0
import com.zaldetec.nativa.pantallas.ajustesPie1
import com.zaldetec.nativa.pantallas.ajustesPie2
import com.zaldetec.nativa.pantallas.ajustesPie3
import com.zaldetec.nativa.pantallas.catalogoPie
import com.zaldetec.nativa.pantallas.estrenosPie0
import com.zaldetec.nativa.pantallas.estrenosPie1
import com.zaldetec.nativa.pantallas.estrenosPie2
import com.zaldetec.nativa.pantallas.estrenosPie3
import com.zaldetec.nativa.pantallas.estrenosPie4
import com.zaldetec.nativa.pantallas.metadatosPie
import com.zaldetec.nativa.pantallas.seguimientoPie
import com.zaldetec.nativa.pantallas.telegramPie
import com.zaldetec.nativa.pantallas.usenetPie0
import com.zaldetec.nativa.pantallas.usenetPie1
import com.zaldetec.nativa.pantallas.usenetPie2
import com.zaldetec.nativa.pantallas.usenetPie3
import com.zaldetec.nativa.pantallas.usenetPie4
import com.zaldetec.nativa.ui.App

/** [kind] elige a cuál de las funciones se pasan la app, el peso y el entero capturados. */
class AjustesTvLambda85(val app: App, val weight: Float, val changed: Int, val kind: Int) : Function2<Composer, Int, kotlin.Unit> {
  override operator fun invoke(composer: Composer, force: Int) {
    // Kinds 0 to 17 are matched one by one; any other value, negatives and values above 18
    // included, reaches usenetPie4.
    when (kind) {
      // ajustesPie has no import, so it resolves within this package; the rest come from the
      // pantallas package.
      0 -> return ajustesPie(app, weight, changed, composer, force)
      1 -> return catalogoPie(app, weight, changed, composer, force)
      // estrenosPieN sits at kind N + 2, so kind 4 calls estrenosPie2.
      2 -> return estrenosPie0(app, weight, changed, composer, force)
      3 -> return estrenosPie1(app, weight, changed, composer, force)
      4 -> return estrenosPie2(app, weight, changed, composer, force)
      5 -> return estrenosPie3(app, weight, changed, composer, force)
      6 -> return estrenosPie4(app, weight, changed, composer, force)
      // ajustesPieN sits at kind N + 7; for example, kind 9 reaches ajustesPie2.
      7 -> return ajustesPie0(app, weight, changed, composer, force)
      8 -> return ajustesPie1(app, weight, changed, composer, force)
      9 -> return ajustesPie2(app, weight, changed, composer, force)
      10 -> return ajustesPie3(app, weight, changed, composer, force)
      11 -> return metadatosPie(app, weight, changed, composer, force)
      12 -> return seguimientoPie(app, weight, changed, composer, force)
      13 -> return telegramPie(app, weight, changed, composer, force)
      // usenetPieN sits at kind N + 14, up to usenetPie3 at 17.
      14 -> return usenetPie0(app, weight, changed, composer, force)
      15 -> return usenetPie1(app, weight, changed, composer, force)
      16 -> return usenetPie2(app, weight, changed, composer, force)
      17 -> return usenetPie3(app, weight, changed, composer, force)
      else -> return usenetPie4(app, weight, changed, composer, force)
    }
  }
}
