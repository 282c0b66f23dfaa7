/*
 * Bundles four device callbacks into one Function1 holding the result list, app and consulted
 * list; $p picks the callback, and invoke casts the argument to that callback's device type before
 * forwarding it.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zaldetec.nativa.ui.App

class EnTeleEnviarBusquedasLambda0(val `$resultados`: SnapshotStateList<*>, val `$app`: App, val `$consultados`: SnapshotStateList<*>, val `$p`: Int) : Function1<Any?, Any?> {
   /**
    * Takes the app first and reorders into the primary constructor, so either order builds the
    * same object.
    */
   constructor(`$app`: App, `$resultados`: SnapshotStateList<*>, `$consultados`: SnapshotStateList<*>, `$p`: Int) : this(`$resultados`, `$app`, `$consultados`, `$p`)

   override fun invoke(p1: Any?): Any? {
      // A wrong argument type throws ClassCastException; any $p above 2 uses the nested DLNA
      // callback.
      return when (`$p`) {
         0 -> {
            val consultados = `$consultados`
            val tele = p1 as EnTele.Tele
            lambdaTele(`$resultados`, `$app`, consultados, tele)
         }
         1 -> {
            val consultados = `$consultados`
            val cast = p1 as EnTeleBasica.TeleCast
            lambdaCast(`$resultados`, `$app`, consultados, cast)
         }
         2 -> {
            val consultados = `$consultados`
            val dlna = p1 as EnTeleDlna.TeleDlna
            lambdaDlna(`$app`, `$resultados`, consultados, dlna)
         }
         else -> {
            val consultados = `$consultados`
            val dlna = p1 as EnTeleDlna.TeleDlna
            lambdaDlnaAnidada(`$app`, `$resultados`, consultados, dlna)
         }
      }
   }
}
