/*
 * Probes the given Usenet provider and returns its failure message, or null on success.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.ConexionUsenet

internal suspend fun proveedorUsenetFallo(proveedor: ConexionUsenet.Proveedor): String? {
    return ConexionUsenet.probarProveedor(proveedor)
}
