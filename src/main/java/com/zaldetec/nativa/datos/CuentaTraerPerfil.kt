/*
 * Switches to the given profile by handing it to Perfiles.entrar.
 */
package com.zaldetec.nativa.datos

fun CuentaTraerPerfil(p: Perfil) {
    Perfiles.entrar(p)
}
