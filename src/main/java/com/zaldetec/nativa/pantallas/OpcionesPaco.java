/*
 * Loads the asset paco/opciones.json once, parses it with Json.leer and caches the result as a map
 * from string to lists of strings. Double-checked locking over the volatile field means at most
 * one thread reads and parses the file, and later calls return the cached map without locking. Any
 * failure, including an IOException from the asset, propagates unchanged and leaves the cache
 * empty, so the next call tries again.
 */
package com.zaldetec.nativa.pantallas;

import android.content.Context;

import com.zaldetec.nativa.ui.Json;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

final class OpcionesPaco {

    private static volatile Map<String, ? extends List<String>> lista;

    public static final OpcionesPaco INSTANCE = new OpcionesPaco();

    private OpcionesPaco() {
    }

    public static Map<String, List<String>> de(Context context) {
        try {
            context.getClass();
            Map map = lista;
            // A first check without the lock, so calls after the first load skip synchronization.
            if (map == null) {
                synchronized (OpcionesPaco.class) {
                    // Re-read under the lock, because another thread may have finished loading
                    // while this one waited.
                    map = lista;
                    if (map == null) {
                        Json json = Json.INSTANCE;
                        InputStream entrada = context.getAssets().open("paco/opciones.json");
                        entrada.getClass();
                        InputStreamReader inputStreamReader = new InputStreamReader(entrada, Charsets.UTF_8);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                        String text;
                        try {
                            text = TextStreamsKt.readText(bufferedReader);
                        } finally {
                            // Closing in finally releases the asset stream even when reading
                            // fails.
                            bufferedReader.close();
                        }
                        Object leido = json.leer(text);
                        leido.getClass();
                        // The cast throws ClassCastException if the parsed JSON is not an object.
                        // The types of the lists and their elements are not checked here.
                        map = (Map) leido;
                        // Publishes the map only after it is fully parsed, and the volatile write
                        // makes it visible to the unlocked check.
                        lista = map;
                    }
                }
            }
            return (Map) map;
        } catch (Throwable error) {
            throw lanzarSinDeclarar(error);
        }
    }

    // Relanza cualquier excepción, también las comprobadas, sin tener que declararla.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException lanzarSinDeclarar(Throwable error) throws T {
        throw (T) error;
    }
}
