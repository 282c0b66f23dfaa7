package com.zaldetec.nativa.addons

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/** Comprueba el nombre del host con Servidor.verificar. */
class ServidorNombres : HostnameVerifier {
    override fun verify(str: String, sSLSession: SSLSession): Boolean {
        // Whether a host name is accepted is decided entirely by Servidor.verificar.
        return Servidor.verificar(str, sSLSession)
    }
}
