/*
 * Holds a channel's access data as passed in. archivoCanal turns the optional archivo JSON into an
 * ArchivoCanal, or returns null when there is none; the header map and the protection JSON are
 * returned unchanged.
 */
package com.zaldetec.nativa.tv;

import java.util.Map;

import org.json.JSONObject;

/** Datos de acceso de un canal: URL, cabeceras, archivo y protección opcionales. */
public final class SecretoCanal {
    private final String url;
    private final Map<String, String> cabeceras;
    private final JSONObject archivo;
    private final JSONObject proteccion;

    public SecretoCanal(String url, Map<String, String> cabeceras, JSONObject archivo, JSONObject proteccion) {
        this.url = url;
        this.cabeceras = cabeceras;
        this.archivo = archivo;
        this.proteccion = proteccion;
    }

    public final String getUrl() {
        return this.url;
    }

    public final Map<String, String> getCabeceras() {
        return this.cabeceras;
    }

    /** Lee el archivo del canal; los días valen 1 si faltan o no son positivos. */
    public final ArchivoCanal archivoCanal() {
        JSONObject a = this.archivo;
        if (a == null) {
            return null;
        }
        // A missing tipo, like a missing fuente below, becomes an empty string through optString.
        String tipo = a.optString("tipo");

        int valorDias;
        // A dias that is absent or null, or that optInt reads as zero or negative (including
        // non-numeric values, which give 0), ends up as 1; dias -3 gives 1, while 7 stays 7.
        if (a.isNull("dias")) {
            valorDias = 0;
        } else {
            valorDias = a.optInt("dias");
        }

        int intValue = valorDias;
        if (intValue <= 0) {
            intValue = 1;
        }
        int dias = intValue;

        String fuente = a.optString("fuente");
        return new ArchivoCanal(tipo, dias, fuente);
    }

    public final JSONObject getArchivo() {
        return this.archivo;
    }

    public final JSONObject getProteccion() {
        return this.proteccion;
    }
}
