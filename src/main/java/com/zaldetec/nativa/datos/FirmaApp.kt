package com.zaldetec.nativa.datos

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

/** Si esta copia de la app es la oficial: la huella de su firma tiene que ser la de la oficial. */
object FirmaApp {
    /**
     * La huella SHA-256 de la firma oficial. No está en estas fuentes: en blanco, ninguna copia
     * pasa por oficial.
     */
    private const val OFICIAL = ""

    @Volatile private var huella: String? = null

    fun iniciar(context: Context) {
        huella = try {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            info.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()?.let { firma ->
                MessageDigest.getInstance("SHA-256").digest(firma).joinToString("") { "%02x".format(it) }
            }
        } catch (e: Exception) {
            null
        }
    }

    fun esOficial(): Boolean = OFICIAL.isNotEmpty() && huella == OFICIAL
}
