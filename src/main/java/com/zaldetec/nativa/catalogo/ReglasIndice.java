package com.zaldetec.nativa.catalogo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReglasIndice {
    public static final int $stable = 0;

    public static final ReglasIndice INSTANCE = new ReglasIndice();

    private ReglasIndice() {
    }

    /** Aplica cambios a un índice: le quita los q de "quitar" y los que vuelven a venir en las altas
     *  de "indice" ("q"), y mezcla las altas con el resto por 'rel' de mayor a menor. Los idiomas
     *  nuevos de las altas se añaden a "idiomaTabla". Sin cambios devuelve el índice base. */
    public final Libre.Indice aplicarCambios(Libre.Indice base, JSONObject indice, JSONArray quitar, List<String> idiomaTabla) throws JSONException {
        // The "q" of the additions also go into the removal set, so a resent q replaces its old
        // row instead of being duplicated.
        JSONArray jSONArray = indice != null ? indice.optJSONArray("q") : null;
        int length = jSONArray != null ? jSONArray.length() : 0;
        HashSet<Integer> hashSet = new HashSet<>();
        if (quitar != null) {
            int length2 = quitar.length();
            for (int i = 0; i < length2; i++) {
                hashSet.add(Integer.valueOf(quitar.getInt(i)));
            }
        }
        for (int i2 = 0; i2 < length; i2++) {
            hashSet.add(Integer.valueOf(jSONArray.getInt(i2)));
        }
        // Returns the same base object, not a copy.
        if (hashSet.isEmpty()) {
            return base;
        }
        int[] qs = base.getQ();
        // Positions of the kept base rows, in their original order; i3 ends as their count.
        int[] iArr = new int[base.getN()];
        int length3 = base.getN();
        int i3 = 0;
        for (int i5 = 0; i5 < length3; i5++) {
            if (!hashSet.contains(Integer.valueOf(qs[i5]))) {
                iArr[i3] = i5;
                i3++;
            }
        }
        // When "q" has entries, each of these arrays must be present. optInt past an array's end
        // gives 0.
        JSONArray jSONArray2 = indice != null ? indice.optJSONArray("n") : null;
        JSONArray jSONArray3 = indice != null ? indice.optJSONArray("tmdb") : null;
        JSONArray jSONArray4 = indice != null ? indice.optJSONArray("fecha") : null;
        JSONArray jSONArray5 = indice != null ? indice.optJSONArray("idioma") : null;
        JSONArray jSONArray6 = indice != null ? indice.optJSONArray("min") : null;
        JSONArray jSONArray7 = indice != null ? indice.optJSONArray("adulto") : null;
        JSONArray jSONArray8 = indice != null ? indice.optJSONArray("generos") : null;
        Libre.Indice indice2 = new Libre.Indice(i3 + length);
        int n = indice2.getN();
        int i6 = 0;
        int i7 = 0;
        int i8 = 0;
        // Both inputs must already be ordered by 'rel' from high to low, or the result is not.
        // Ties keep the base row first: base 500 against addition 500 puts the base row first.
        while (i8 < n) {
            // La fila del índice base va primero si su 'rel' es mayor o igual que la del alta.
            if (i6 >= length || (i7 < i3 && base.getRel()[iArr[i7]] >= Math.min(65535, jSONArray2.optInt(i6)))) {
                int i9 = iArr[i7];
                indice2.getQ()[i8] = qs[i9];
                indice2.getTmdb()[i8] = base.getTmdb()[i9];
                indice2.getRel()[i8] = base.getRel()[i9];
                indice2.getFecha()[i8] = base.getFecha()[i9];
                indice2.getIdioma()[i8] = base.getIdioma()[i9];
                indice2.getMin()[i8] = base.getMin()[i9];
                indice2.getAdulto()[i8] = base.getAdulto()[i9];
                indice2.getGeneros()[i8] = base.getGeneros()[i9];
                i7++;
            } else {
                indice2.getQ()[i8] = jSONArray.getInt(i6);
                indice2.getTmdb()[i8] = jSONArray3.optInt(i6);
                indice2.getRel()[i8] = Math.min(65535, jSONArray2.optInt(i6));
                indice2.getFecha()[i8] = jSONArray4.optInt(i6);
                indice2.getMin()[i8] = Math.min(65535, jSONArray6.optInt(i6));
                indice2.getAdulto()[i8] = jSONArray7.optInt(i6) != 0;
                String optString = jSONArray5.optString(i6, "");
                int[] idioma = indice2.getIdioma();
                int posIdioma;
                // An empty language is stored as 65535, the no-language marker that fits the
                // 16-bit column.
                if (optString.length() == 0) {
                    posIdioma = 65535;
                } else {
                    // New codes are appended to the caller's list, and the row stores their
                    // position in it.
                    posIdioma = idiomaTabla.indexOf(optString);
                    if (posIdioma < 0) {
                        idiomaTabla.add(optString);
                        posIdioma = idiomaTabla.size() - 1;
                    }
                }
                idioma[i8] = posIdioma;
                // A missing genre list becomes an empty array.
                JSONArray jSONArray9 = jSONArray8.optJSONArray(i6);
                indice2.getGeneros()[i8] = new int[jSONArray9 != null ? jSONArray9.length() : 0];
                int length5 = indice2.getGeneros()[i8].length;
                for (int i11 = 0; i11 < length5; i11++) {
                    indice2.getGeneros()[i8][i11] = jSONArray9.getInt(i11);
                }
                i6++;
            }
            i8++;
        }
        // Lookups are rebuilt because the 'tmdb' and 'q' columns have changed.
        indice2.setPorTmdb(new Libre.PorNumero(indice2.getTmdb()));
        indice2.setPorQ(new Libre.PorNumero(indice2.getQ()));
        return indice2;
    }

    /** Lee un índice en formato PSL1: cabecera, tabla de cadenas, tabla de ids de género y, para
     *  "pelicula" y "serie", las columnas del índice. Los géneros de cada ficha van como posiciones
     *  de 1 byte en la tabla de ids, y las listas iguales se comparten. Devuelve los índices por
     *  tipo y la tabla de cadenas. */
    public final Pair<Map<String, Libre.Indice>, List<String>> leerPsl1(byte[] datos) {
        // datos must hold at least 4 bytes for the magic check. A truncated buffer throws
        // BufferUnderflowException.
        ByteBuffer order = ByteBuffer.wrap(datos).order(ByteOrder.LITTLE_ENDIAN);
        if (!new String(datos, 0, 4, Charsets.UTF_8).equals("PSL1")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        order.position(4);
        // entero de cabecera que aquí no se usa
        order.getInt();
        // Unsigned 16-bit count, so up to 65535 strings, each with a 1-byte length of 0 to 255
        // UTF-8 bytes.
        int s = order.getShort() & 65535;
        List<String> nombres = new ArrayList<>(s);
        for (int k = 0; k < s; k++) {
            byte[] bytes = new byte[order.get() & 255];
            order.get(bytes);
            nombres.add(new String(bytes, Charsets.UTF_8));
        }
        // Genre positions are single bytes, so only the first 256 ids can be referenced. A
        // position past s2 throws.
        int s2 = order.getShort() & 65535;
        int[] ids = new int[s2];
        for (int i2 = 0; i2 < s2; i2++) {
            ids[i2] = order.getInt();
        }
        Map<String, Libre.Indice> tipos = new HashMap<>();
        // The order is fixed: "pelicula" block, then "serie". Bytes after them are ignored.
        for (String str : CollectionsKt.listOf("pelicula", "serie")) {
            int i3 = order.getInt();
            // Cada ficha ocupa al menos 20 bytes en las columnas que siguen.
            if (i3 < 0 || i3 > order.remaining() / 20) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            Libre.Indice indice = new Libre.Indice(i3);
            for (int i4 = 0; i4 < i3; i4++) {
                indice.getQ()[i4] = order.getInt();
            }
            for (int i5 = 0; i5 < i3; i5++) {
                indice.getTmdb()[i5] = order.getInt();
            }
            for (int i6 = 0; i6 < i3; i6++) {
                indice.getRel()[i6] = order.getShort() & 65535;
            }
            for (int i7 = 0; i7 < i3; i7++) {
                indice.getFecha()[i7] = order.getInt();
            }
            for (int i8 = 0; i8 < i3; i8++) {
                indice.getIdioma()[i8] = order.getShort() & 65535;
            }
            for (int i9 = 0; i9 < i3; i9++) {
                indice.getMin()[i9] = order.getShort() & 65535;
            }
            for (int i10 = 0; i10 < i3; i10++) {
                indice.getAdulto()[i10] = order.get() != 0;
            }
            int[] nGener = new int[i3];
            for (int i11 = 0; i11 < i3; i11++) {
                nGener[i11] = order.get() & 255;
            }
            // Las listas de géneros con los mismos bytes comparten el mismo array.
            Map<String, int[]> canon = new HashMap<>();
            for (int i12 = 0; i12 < i3; i12++) {
                // The key is read before the bytes are consumed. ISO-8859-1 maps each byte to one
                // char, so different byte lists never share a key.
                String clave = new String(datos, order.position(), nGener[i12], Charsets.ISO_8859_1);
                int[] iArr = new int[nGener[i12]];
                for (int i13 = 0; i13 < nGener[i12]; i13++) {
                    iArr[i13] = ids[order.get() & 255];
                }
                int[] obj = canon.get(clave);
                if (obj == null) {
                    canon.put(clave, iArr);
                    obj = iArr;
                }
                // Rows may share this array, so changing it changes every row with the same list.
                indice.getGeneros()[i12] = obj;
            }
            indice.setPorTmdb(new Libre.PorNumero(indice.getTmdb()));
            indice.setPorQ(new Libre.PorNumero(indice.getQ()));
            tipos.put(str, indice);
        }
        return new Pair<>(tipos, nombres);
    }
}
