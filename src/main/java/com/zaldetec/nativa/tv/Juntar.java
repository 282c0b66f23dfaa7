package com.zaldetec.nativa.tv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** Agrupa canales repetidos de una misma fuente. */
public final class Juntar {
    /** Datos mínimos de un canal para agruparlo. */
    public static final class Fila {
        private final long id;
        private final String fuente;
        private final String tvgId;
        private final String norm;

        public Fila(long id, String fuente, String tvgId, String norm) {
            this.id = id;
            this.fuente = fuente;
            this.tvgId = tvgId;
            this.norm = norm;
        }

        public final long getId() {
            return this.id;
        }

        public final String getFuente() {
            return this.fuente;
        }

        public final String getTvgId() {
            return this.tvgId;
        }

        public final String getNorm() {
            return this.norm;
        }
    }

    public static final Juntar INSTANCE = new Juntar();

    private Juntar() {
    }

    /** Clave de agrupación: por `tvg-id` ("i:") o, si falta, por el nombre normalizado ("n:"); `null` si no hay ninguno. */
    public final String clave(String tvgId, String norm) {
        String valor = StringsKt.trim((CharSequence) tvgId).toString().toLowerCase(Locale.ROOT);
        boolean hay = valor.length() > 0;
        if (hay) {
            valor = "i:" + valor;
        } else {
            valor = StringsKt.trim((CharSequence) norm).toString();
            hay = valor.length() > 0;
            if (hay) {
                valor = "n:" + valor;
            } else {
                return null;
            }
        }
        return valor;
    }

    /** Resuelve cada entrada (o la deja igual si no hay resolución) y quita repetidas. */
    public final List<String> claves(List<String> armas, Function1<? super String, String> resolver) {
        Collection<String> destino = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(armas, 10));
        for (String arma : armas) {
            String resuelta = resolver.invoke(arma);
            destino.add(resuelta != null ? resuelta : arma);
        }
        return CollectionsKt.distinct(destino);
    }

    /** Mapa `duplicado -> principal`: la primera fila con la misma clave en la misma fuente es la principal. */
    public final Map<Long, Long> principales(List<Fila> filas) {
        Map<String, Long> visto = new HashMap<>();
        Map<Long, Long> dup = new HashMap<>();
        for (Fila f : filas) {
            String k = clave(f.getTvgId(), f.getNorm());
            if (k == null) {
                continue;
            }
            String claveCompuesta = f.getFuente() + "\u0000" + k;
            Long ppal = visto.putIfAbsent(claveCompuesta, Long.valueOf(f.getId()));
            if (ppal != null) {
                dup.put(Long.valueOf(f.getId()), ppal);
            }
        }
        return dup;
    }

    /** Numera los principales desde 1 en orden; cada duplicado toma el número de su principal. */
    public final Map<Long, Integer> seguidos(List<Fila> filas, Map<Long, Long> dup) {
        HashMap<Long, Integer> map = new HashMap<>();
        int contador = 0;
        for (Fila f : filas) {
            if (!dup.containsKey(Long.valueOf(f.getId()))) {
                long id = f.getId();
                contador++;
                map.put(Long.valueOf(id), Integer.valueOf(contador));
            }
        }
        for (Fila f2 : filas) {
            Long p = dup.get(Long.valueOf(f2.getId()));
            if (p != null) {
                Integer n = map.get(Long.valueOf(p.longValue()));
                if (n != null) {
                    map.put(Long.valueOf(f2.getId()), Integer.valueOf(n.intValue()));
                }
            }
        }
        return map;
    }

    /** Siguiente índice circular después de `actual` que no esté en `probados`, o `null` si no queda ninguno. */
    public final Integer siguiente(int actual, int total, Set<Integer> probados) {
        for (int paso = 1; paso < total; paso++) {
            int esc = (actual + paso) % total;
            if (!probados.contains(Integer.valueOf(esc))) {
                return Integer.valueOf(esc);
            }
        }
        return null;
    }
}
