/*
 * Holds one file of an NZB post: its subject, date, groups and segments, with the segments copied
 * into a list sorted by part number. The constructor also derives the display name from the
 * subject through Nzb.Companion.nombreDelAsunto and reads the part index from the subject. Only
 * nombre and real can change after construction.
 */
package com.zaldetec.nativa.usenet;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/** Archivo de la publicación NZB con sus segmentos ordenados por número. */
public final class ArchivoNzb {
    private final String asunto;
    private final long fecha;
    private final List<String> grupos;
    private final List<Segmento> segmentos;
    // Nombre: sale del asunto; se puede cambiar.
    private String nombre;
    // Nombre real del contenido, si se conoce.
    private String real;
    // Índice "(01/40)" que muchas publicaciones meten en el asunto.
    // 0 si no trae.
    private final int idx;

    public ArchivoNzb(String asunto, long fecha, List<String> grupos, List<Segmento> segmentos) {
        this.asunto = asunto;
        this.fecha = fecha;
        this.grupos = grupos;
        // Unsigned comparison puts any negative numero after every non-negative one, since -1 is
        // compared as 4294967295.
        this.segmentos = CollectionsKt.sortedWith(segmentos, new Comparator<Segmento>() {
            @Override
            public int compare(Segmento a, Segmento b) {
                return Integer.compareUnsigned(a.getNumero(), b.getNumero());
            }
        });
        this.nombre = Nzb.Companion.nombreDelAsunto(asunto);
        // Either bracket type may open or close the counter, so "[03/40]", "(3 / 40)" and even
        // "[3/40)" all match, and only the first match is used.
        Pattern pattern = Pattern.compile("[\\[(](\\d+)\\s*/\\s*(\\d+)[\\])]");
        Matcher matcher = pattern.matcher(asunto);
        int i = 0;
        if (matcher.find()) {
            String s = matcher.group(1);
            if (s != null) {
                // Digits that overflow an int, such as "99999999999", give null here and leave idx
                // at 0.
                Integer n = StringsKt.toIntOrNull(s);
                if (n != null) {
                    i = n;
                }
            }
        }
        this.idx = i;
    }

    public String getAsunto() { return asunto; }
    public long getFecha() { return fecha; }
    public List<String> getGrupos() { return grupos; }
    public List<Segmento> getSegmentos() { return segmentos; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public String getReal() { return real; }
    public void setReal(String real) { this.real = real; }
    public int getIdx() { return idx; }

    /**
     * Adds each segment's bytes value, so a file with no segments gives 0.
     */
    public long getBytes() {
        long s = 0;
        Iterator<Segmento> it = this.segmentos.iterator();
        while (it.hasNext()) {
            s += it.next().getBytes();
        }
        return s;
    }

    public String toString() {
        return "ArchivoNzb(" + this.nombre + ", " + this.segmentos.size() + " seg)";
    }
}
