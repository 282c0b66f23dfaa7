package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.datos.Cuenta

private class CargarCorreo(private val correo: MutableState<String?>) {
    suspend operator fun invoke() {
        // Stores whatever Cuenta.correo() returns into the state.
        correo.value = Cuenta.correo()
    }
}
