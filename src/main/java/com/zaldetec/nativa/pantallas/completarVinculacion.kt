package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App

// Aprueba la vinculación con el código pedido; si falla, muestra el error y vuelve al campo del código.

internal suspend fun completarVinculacion(cuenta: Cuenta, k: String, pide: MutableState<Pair<String, String>?>,
 hecho: MutableState<Boolean>, app: App, dice: MutableState<String>, rojo: MutableState<Boolean>) {
  try {
   // pide must hold a request. If it is null, the exception from !! is caught below like any other
   // failure.
   cuenta.vincularAprobar(k, pide.value!!.second)
   hecho.value = true
   app.enfocar("Volver")
  } catch (e: Exception) {
   dice.value = e.message ?: "?"
   rojo.value = true
   // Clearing the request leaves no pair to retry with until pide is set again.
   pide.value = null
   app.enfocar("Código del otro dispositivo")
  }
}
