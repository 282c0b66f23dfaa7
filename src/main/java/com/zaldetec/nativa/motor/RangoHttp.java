/*
 * Turns one Range header into an inclusive first and last byte for content of a given length, with
 * RangoHttp.INSTANCE as the single object.
 */
package com.zaldetec.nativa.motor;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class RangoHttp {

    /**
     * The pattern accepts digits only and is applied with find, not a full match, so only the
     * first range counts: "bytes=0-9,20-29" yields 0-9. Negative numbers never match.
     */
    private static final Regex FORMA = new Regex("bytes=(\\d*)-(\\d*)");
    public static final RangoHttp INSTANCE = new RangoHttp();

    private RangoHttp() {
    }

    /**
     * Primer y último byte que pide una cabecera Range para un contenido del largo dado;
     * todo el contenido si no hay cabecera o no se entiende, null si no se puede servir.
     */
    public final long[] de(String rango, long largo) {
        if (rango != null) {
            MatchResult find = FORMA.find(rango, 0);
            if (find != null) {
                String inicio = (String) find.getGroupValues().get(1);
                String fin = (String) find.getGroupValues().get(2);
                long desde = 0L;
                long hasta = largo - 1L;
                // This is the suffix form, which takes the last N bytes. For "bytes=-500" with
                // largo 1000 the result is [500, 999], and a suffix larger than largo starts at 0.
                if (inicio.length() == 0 && fin.length() > 0) {
                    // toLongOrNull returns null when the digits overflow a long, and that gives a
                    // null result here and for the other two numbers.
                    Long sufijo = StringsKt.toLongOrNull(fin);
                    if (sufijo == null) {
                        return null;
                    }
                    long longValue = sufijo.longValue();
                    // A suffix of zero asks for no bytes, so nothing can be served.
                    if (longValue <= 0L) {
                        return null;
                    }
                    desde = Math.max(0L, largo - longValue);
                } else {
                    if (inicio.length() > 0) {
                        Long primero = StringsKt.toLongOrNull(inicio);
                        if (primero == null) {
                            return null;
                        }
                        desde = primero.longValue();
                    }
                    if (fin.length() > 0) {
                        Long ultimo = StringsKt.toLongOrNull(fin);
                        if (ultimo == null) {
                            return null;
                        }
                        // The end is capped at largo - 1: "bytes=100-5000" with largo 1000 gives
                        // [100, 999]. "bytes=-" has both groups empty, so it falls through to the
                        // whole content.
                        hasta = Math.min(ultimo.longValue(), hasta);
                    }
                }
                // A start at or past the end, or a start after the end, is refused. For example,
                // "bytes=1000-" with largo 1000 returns null.
                if (desde < largo && hasta >= desde) {
                    return new long[]{desde, hasta};
                }
                return null;
            }
        }
        // With largo 0 this returns {0, -1}, an empty span that callers must handle.
        return new long[]{0L, largo - 1L};
    }
}
