package com.zaldetec.nativa.usenet;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

/** Lector mínimo de par2: sólo los paquetes FileDesc, para sacar el nombre
 *  real de cada archivo, su tamaño y el md5 de sus primeros 16KB. */
public final class Par2 {
    public static final Par2 INSTANCE = new Par2();

    private static final byte[] FIRMA = {
        (byte) 80, (byte) 65, (byte) 82, (byte) 50, 0, (byte) 80, (byte) 75, (byte) 84
    };
    private static final byte[] FILEDESC = "PAR 2.0\u0000FileDesc".getBytes(Charsets.ISO_8859_1);

    /** Un archivo del par2: nombre real, tamaño y md5 de sus 16KB de cabeza. */
    public static final class Desc {
        private final String nombre;
        private final long tamano;
        private final String md5de16k;

        public Desc(String nombre, long tamano, String md5de16k) {
            this.nombre = nombre;
            this.tamano = tamano;
            this.md5de16k = md5de16k;
        }

        public String getNombre() { return nombre; }

        public long getTamano() { return tamano; }

        public String getMd5de16k() { return md5de16k; }

    }

    private Par2() { }

    public byte[] getFIRMA() {
        return FIRMA;
    }

    public static boolean esPar2(byte[] data) {
        if (data.length < 8) return false;
        for (int i = 0; i < 8; i++) {
            if (data[i] != FIRMA[i]) return false;
        }
        return true;
    }

    public static List<Desc> leer(byte[] data) {
        LinkedHashMap<String, Desc> descs = new LinkedHashMap<>();
        int i = 0;
        while (i + 64 <= data.length) {
            boolean firma = true;
            for (int j = 0; j < 8; j++) {
                if (data[i + j] != FIRMA[j]) { firma = false; break; }
            }
            if (!firma) { i++; continue; }
            long largo = leerEntero64(data, i + 8);
            if (largo < 64 || i + largo > data.length) break;
            boolean esFd = true;
            for (int j = 0; j < 16; j++) {
                if (data[i + 48 + j] != FILEDESC[j]) { esFd = false; break; }
            }
            if (esFd && largo >= 120) {
                String id = hex(data, i + 64, 16);
                String md5de16k = hex(data, i + 96, 16);
                long tamano = leerEntero64(data, i + 112);
                int fin = (int) (i + largo);
                while (fin > i + 120 + 0 && data[fin - 1] == 0) fin--;
                String nombre = new String(data, i + 120, fin - (i + 120), Charsets.UTF_8);
                descs.put(id, new Desc(nombre, tamano, md5de16k));
            }
            i += (int) largo;
        }
        return CollectionsKt.toList(descs.values());
    }

    private static long leerEntero64(byte[] d, int o) {
        long v = 0;
        for (int i = 7; i > -1; i--) v = (v << 8) | (d[o + i] & 0xFF);
        return v;
    }

    /** md5 de los 16KB de cabeza; null si hay menos. */
    public static String md5de16k(byte[] data) {
        if (data.length < 16384) return null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] resumen = md5.digest(Arrays.copyOf(data, 16384));
            return INSTANCE.hex(resumen, 0, 16);
        } catch (Throwable e) {
            throw relanzar(e);
        }
    }

    // relanza la excepción tal cual, sin declararla
    private static <T extends Throwable> RuntimeException relanzar(Throwable e) throws T {
        throw (T) e;
    }

    public static String hex(byte[] d, int o, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = o; i < o + len; i++) {
            sb.append(String.format("%02x", Integer.valueOf(d[i] & 0xFF)));
        }
        return sb.toString();
    }
}
