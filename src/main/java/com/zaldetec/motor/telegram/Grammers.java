/*
 * Gives Java a static front to the functions of the native tgmotor library, which the class
 * initializer loads before any method runs. Functions ending in De take a session name first, and
 * the short wrappers fix that name to PRINCIPAL. iniciar also builds a 32-byte key, kept sealed by
 * Caja in a motor_llave file beside the session path, and passes it to the native start as hex.
 */
package com.zaldetec.motor.telegram;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import kotlin.io.FilesKt;

/**
 * Puente hacia el motor nativo (libtgmotor.so), que se carga una sola vez con
 * System.loadLibrary(). Cada metodo nativo con prefijo "De" toma una sesion;
 * los de aca arriba usan la sesion principal.
 */
public final class Grammers {

    public static final Grammers INSTANCE;
    /**
     * Session name passed by every wrapper that takes no session argument.
     */
    public static final String PRINCIPAL = "principal";

    private Grammers() {
    }

    public static final String buscar(String consulta) {
        return buscarDe(PRINCIPAL, consulta);
    }

    public static final String contrasena(String contrasena) {
        return contrasenaDe(PRINCIPAL, contrasena);
    }

    public static final String estado() {
        return estadoDe(PRINCIPAL);
    }

    /** Inicia la sesion principal; la llave se guarda junto a la ruta indicada. */
    public static final String iniciar(int id, String hash, String ruta) {
        // The parent is taken from the absolute path. A path with no parent falls back to ".", so
        // for ruta "/data/x/s.db" the key lives in "/data/x/motor_llave".
        String parent = new File(ruta).getAbsoluteFile().getParent();
        return iniciarDe(PRINCIPAL, id, hash, ruta, llaveDe(parent == null ? "." : parent));
    }

    /**
     * Devuelve en hexadecimal una llave de 32 bytes guardada en "motor_llave",
     * cifrada con la Caja. Si falta o no se puede abrir, genera una nueva y la
     * guarda.
     */
    public static final synchronized String llaveDe(String str) {
        File file = new File(str, "motor_llave");
        byte[] bArr = null;
        // Any failure to read or unseal the file is swallowed and leaves bArr null, so a fresh key
        // replaces one that can no longer be opened.
        try {
            if (file.exists()) {
                bArr = Caja.INSTANCE.abrir(FilesKt.readBytes(file));
            }
        } catch (Exception e) {
        }
        if (bArr == null) {
            bArr = new byte[32];
            new SecureRandom().nextBytes(bArr);
            // The directory is created first so the write below does not fail on a new path.
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            // The sealed key is written to a sibling file and then renamed over motor_llave, so a
            // partial write never lands under the final name.
            File file2 = new File(str, "motor_llave.nuevo");
            FilesKt.writeBytes(file2, Caja.INSTANCE.cerrar(bArr));
            file2.renameTo(file);
        }
        // Prefix, separator and suffix are all empty, so the result is two lowercase hex digits
        // per byte, 64 characters in total; byte -1 becomes "ff".
        StringBuilder sb = new StringBuilder();
        String str2 = "";
        sb.append((CharSequence) str2);
        int count = 0;
        for (byte b : bArr) {
            count++;
            if (count > 1) {
                sb.append((CharSequence) str2);
            }
            Object[] objArr = {Byte.valueOf(b)};
            String format = String.format("%02x", Arrays.copyOf(objArr, objArr.length));
            sb.append((CharSequence) format);
        }
        sb.append((CharSequence) str2);
        return sb.toString();
    }

    public static final void salir() {
        salirDe(PRINCIPAL);
    }

    public static final native String aceptarDe(String sesion, String valor);

    /**
     * Returns an int; leer and soltar take an int named archivo.
     */
    public static final native int archivo(String primero, String segundo);

    public static final native String bajarDe(String sesion, String objetivo, int numero, String ruta);

    public static final native String borrarDe(String sesion, String chat, String ids);

    public static final native String buscarDe(String sesion, String consulta);

    public static final native String buscarVideosDe(String sesion, String consulta, int limite);

    public static final native String chatPorIdDe(String sesion, long id);

    public static final native String codigoDe(String sesion, String codigo);

    /**
     * Not tied to a session, unlike the De functions.
     */
    public static final native void conexiones(int cantidad);

    public static final native String contrasenaDe(String sesion, String contrasena);

    public static final native String estadoDe(String sesion);

    public static final native String iniciarDe(String sesion, int id, String hash, String ruta, String llave);

    public static final native void leer(int archivo, long desde, int cantidad, ByteBuffer destino, int desplazamiento);

    public static final native String mandarDe(String sesion, String destino, String texto);

    public static final native String mensajesDe(String sesion, String chat, long desde, int limite);

    public static final native String porIdsDe(String sesion, String chat, String ids);

    public static final native void reconectarDe(String sesion);

    public static final native String resolverDe(String sesion, String nombre);

    public static final native void salirDe(String sesion);

    public static final native void soltar(int archivo);

    public static final native String telefonoDe(String sesion, String telefono);

    public static final native String volverAlQrDe(String sesion);

    public static final native String yoDe(String sesion);

    static {
        // The library loads before INSTANCE is set. If loading fails, class initialization fails
        // and no method here can be called.
        System.loadLibrary("tgmotor");
        INSTANCE = new Grammers();
    }
}
