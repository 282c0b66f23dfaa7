package com.zaldetec.nativa.datos;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Los sabidos que se guardan en la cuenta, cada uno con su tabla.
 *
 * [porTabla] los reúne por su tabla.
 */
public final class Sabidos {

    /**
     * Each SabidoEnCuenta is built here with its own table name (tope 20000, the default); porTabla is keyed by that name.
     */
    public static final SabidoEnCuenta debrid = new SabidoEnCuenta("debrid", "debrid_sabido", 259200L, 20000, true);
    public static final Sabidos INSTANCE = new Sabidos();

    public static final SabidoEnCuenta enlaces = new SabidoEnCuenta("enlaces_probados", "enlaces_probados", 86400L, 20000, true);
    public static final Map<String, SabidoEnCuenta> porTabla;

    public static final SabidoEnCuenta disponibles = new SabidoEnCuenta("disponibles", "disponibles_cuenta", 2592000L, 20000, false);

    static {
        // LinkedHashMap keeps this order when iterating. If two entries shared a table, the later
        // one would replace the earlier.
        Iterable lista = CollectionsKt.listOf(new SabidoEnCuenta[]{debrid, enlaces, disponibles});
        int capacidad = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(lista, 10));
        // Capacity is never below 16, however few entries there are.
        Map mapa = new LinkedHashMap(capacidad < 16 ? 16 : capacidad);
        for (Object sabido : lista) {
            mapa.put(((SabidoEnCuenta) sabido).getTabla(), sabido);
        }
        porTabla = mapa;
    }

    private Sabidos() {
    }

    public final SabidoEnCuenta getDebrid() {
        return debrid;
    }

    public final SabidoEnCuenta getDisponibles() {
        return disponibles;
    }

    public final SabidoEnCuenta getEnlaces() {
        return enlaces;
    }

    public final Map<String, SabidoEnCuenta> getPorTabla() {
        return porTabla;
    }

    /** Huella corta de un texto: los 24 primeros dígitos hexadecimales de su SHA-1. */
    public static String huella(String texto) {
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-1");
            byte[] bytes = texto.getBytes(Charsets.UTF_8);
            StringBuilder builder = new StringBuilder("");
            int i = 0;
            for (byte b : instance.digest(bytes)) {
                if (++i > 1) {
                    builder.append((CharSequence) "");
                }
                builder.append(hexDe(b));
            }
            builder.append((CharSequence) "");
            return StringsKt.take(builder.toString(), 24);
        } catch (Throwable error) {
            // The checked exception from getInstance is rethrown as-is, without being wrapped or
            // declared.
            throw relanzar(error);
        }
    }

    private static final CharSequence hexDe(byte b) {
        // "%02x" pads each byte to two digits, so 0x0a becomes "0a" and the hash length stays
        // fixed.
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    // Relanza la excepción sin tener que declararla.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relanzar(Throwable error) throws T {
        // The cast to T is unchecked, so the original exception leaves the method unchanged.
        throw (T) error;
    }
}
