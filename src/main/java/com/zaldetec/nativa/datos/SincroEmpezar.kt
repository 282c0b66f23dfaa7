/*
 * Calls Cuenta.custodiar first and then asks Vigilante for "cuenta", in that order.
 */
package com.zaldetec.nativa.datos

suspend fun sincroEmpezar() {
        Cuenta.custodiar()
        Vigilante.pedir("cuenta")
    }
