/*
 * Serves as either a Capa content lambda or a RowScope content lambda for Compose, chosen by $p,
 * each receiving the same five captured values plus the scope, Composer and changed flags from the
 * caller.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

import kotlin.jvm.internal.Ref

/**
 * $hay is a mutable holder, so a write by either target lambda reaches every object sharing that
 * ref.
 */
class EnTeleEnviarLambda22(val `$hay`: Ref.BooleanRef, val `$app`: App, val `$prefetchBandaAFire`: String, val `$onVolver`: () -> Unit, val `$onCerrarAjustes`: () -> Unit, val `$p`: Int) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
      return when (`$p`) {
         0 -> {
            val capa = p1 as Capa
            val composer = p2 as Composer
            val changed = p3 as Int
            lambdaCapa(`$hay`, `$app`, `$prefetchBandaAFire`, `$onVolver`, `$onCerrarAjustes`, capa, composer, changed)
         }
         else -> {
            val row = p1 as RowScope
            val composer = p2 as Composer
            val changed = p3 as Int
            lambdaRow(`$hay`, `$app`, `$prefetchBandaAFire`, `$onVolver`, `$onCerrarAjustes`, row, composer, changed)
         }
      }
   }
}
