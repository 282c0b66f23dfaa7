/*
 * Stores short string values in the "envio_tele" SharedPreferences of the App's activity and
 * exposes them through a RecuerdoEnvio built from read and write callbacks. ultima reads a key and
 * guardar writes one. Both do nothing (or return null) when there is no activity or an exception
 * occurs. esMia and marcarMia build a new RecuerdoEnvio on every call, so the only state that
 * persists is in the preferences.
 */
package com.zaldetec.nativa.pantallas;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldetec.nativa.ui.App;

import kotlin.Unit;

public final class ViaPorTele {
    public static final int $stable = 0;
    public static final ViaPorTele INSTANCE = new ViaPorTele();

    private ViaPorTele() {
    }

    private static SharedPreferences prefs(App app) {
        Context actividad = app.getActividad();
        if (actividad == null) {
            return null;
        }
        // Mode 0 is Context.MODE_PRIVATE.
        return actividad.getSharedPreferences("envio_tele", 0);
    }

    private static RecuerdoEnvio recuerdo(App app) {
        // Wires the read callback to ultima and the write callback to guardar, so each instance
        // sees whatever is currently stored.
        return new RecuerdoEnvio(key -> ultima(app, key), (key, valor) -> guardarDesde(app, key, valor));
    }

    private static final String ultimaDesde(App app, String key) {
        return ultima(app, key);
    }

    public static boolean esMia(App b, String torrentId) {
        return recuerdo(b).esMia(torrentId);
    }

    public static void guardar(App b, String key, String torrentId) {
        try {
            SharedPreferences prefs = prefs(b);
            if (prefs == null) {
                return;
            }
            SharedPreferences.Editor editorEdit = prefs.edit();
            if (editorEdit == null) {
                return;
            }
            SharedPreferences.Editor editorPut = editorEdit.putString(key, torrentId);
            if (editorPut == null) {
                return;
            }
            // apply writes asynchronously, and any exception is swallowed below, so the write is
            // best-effort.
            editorPut.apply();
        } catch (Exception unused) {
        }
    }

    public static void marcarMia(App b, String torrentId) {
        recuerdo(b).marcarMia(torrentId);
    }

    public static String ultima(App b, String key) {
        try {
            SharedPreferences prefs = prefs(b);
            if (prefs == null) {
                return null;
            }
            return prefs.getString(key, null);
        } catch (Exception unused) {
            return null;
        }
    }

    public static String $r8$lambda$geCcnXTup8exke_jQme7RnRy2UU(App app, String str) {
        return ultimaDesde(app, str);
    }

    public static Unit $r8$lambda$QjWryhThO4beOPZYB_oTl0o0MOU(App app, String str, String str2) {
        return guardarDesde(app, str, str2);
    }

    /**
     * Returns Unit.INSTANCE so that it can serve as the two-argument write callback passed in
     * recuerdo.
     */
    private static final Unit guardarDesde(App app, String key, String torrentId) {
        guardar(app, key, torrentId);
        return Unit.INSTANCE;
    }
}
