package com.zaldetec.nativa.usenet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kotlin.Pair;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/** Lector con buffer sobre el InputStream del socket. */
final class Lector {
    private final InputStream ent;
    /**
     * Starts at 256 KiB and doubles only when it is full with no consumed bytes to shift out.
     */
    private byte[] buf = new byte[262144];
    private int inicio;
    private int fin;

    public Lector(InputStream ent) {
        this.ent = ent;
    }

    /** Mete más bytes en el buffer; false si el servidor ha cortado. */
    private boolean llenar() throws IOException {
        // With everything consumed, reading restarts at the front instead of growing the buffer.
        if (inicio == fin) { inicio = 0; fin = 0; }
        if (fin == buf.length) {
            if (inicio > 0) {
                System.arraycopy(buf, inicio, buf, 0, fin - inicio);
                fin -= inicio;
                inicio = 0;
            } else {
                buf = Arrays.copyOf(buf, buf.length * 2);
            }
        }
        int n = ent.read(buf, fin, buf.length - fin);
        // read gives -1 at end of stream; 0 is also taken as a cut.
        if (n <= 0) return false;
        fin += n;
        return true;
    }

    /** Una línea del servidor, sin el fin de línea. */
    public String linea() throws IOException, ErrorUsenet {
        while (true) {
            int i = inicio;
            while (i < fin && buf[i] != '\n') i++;
            if (i < fin) {
                String s = new String(buf, inicio, i - inicio, Charsets.UTF_8);
                inicio = i + 1;
                // Only a trailing \r is removed, so bare \n endings also work.
                return StringsKt.trimEnd(s, '\r');
            }
            // A line with no newline after more than 64 KiB is rejected, so the buffer does not
            // grow without limit.
            if (fin - inicio > 65536) throw new ErrorUsenet("respuesta rara del servidor");
            if (!llenar()) throw new ErrorUsenet("el servidor ha cortado la conexión");
        }
    }

    /** Cuerpo del artículo hasta el «.» final. La pareja son los bytes leídos
     *  y cuántos de ellos son cuerpo (sin la línea «.» final). */
    public Pair<byte[], Integer> cuerpo() throws ErrorUsenet, IOException {
        // Starts at 800 KiB. The returned array is usually longer than the body, so only the
        // returned count marks the body.
        byte[] out = new byte[819200];
        int usados = 0;
        // espera a tener al menos tres bytes
        while (fin - inicio < 3) {
            if (!llenar()) throw new ErrorUsenet("el servidor ha cortado el artículo");
        }
        // Artículo vacío: el cuerpo es sólo el «.» final.
        if (buf[inicio] == '.' && buf[inicio + 1] == '\r' && buf[inicio + 2] == '\n') {
            inicio += 3;
            return new Pair<>(out, Integer.valueOf(0));
        }
        while (true) {
            int k = fin - inicio;
            int total = usados + k;
            if (total > out.length) {
                out = Arrays.copyOf(out, Math.max(out.length * 2, total));
            }
            System.arraycopy(buf, inicio, out, usados, k);
            // se busca desde un poco antes de lo nuevo, por si el final quedó partido
            int desde = Math.max(0, usados - 4);
            // Everything buffered is now in out; bytes past the terminator belong to the next
            // response and are put back in buf.
            inicio = fin;
            for (int i = desde; i + 5 <= total; i++) {
                // \r\n.\r\n marca el final
                if (out[i] == '\r' && out[i + 1] == '\n' && out[i + 2] == '.'
                        && out[i + 3] == '\r' && out[i + 4] == '\n') {
                    int dentro = total - (i + 5);
                    if (dentro > 0 && inicio - dentro >= 0) {
                        inicio -= dentro; // lo de después ya estaba en el buffer
                    } else if (dentro > 0) {
                        System.arraycopy(out, i + 5, buf, 0, dentro);
                        inicio = 0;
                        fin = dentro;
                    }
                    // The length i + 2 keeps the last line's \r\n and drops ".\r\n". For
                    // "ab\r\n.\r\n", i = 2 and the length is 4.
                    return new Pair<>(out, Integer.valueOf(i + 2));
                }
            }
            if (!llenar()) throw new ErrorUsenet("el servidor ha cortado el artículo");
            // Set only after a search fails. The next pass rescans from 4 bytes before the new
            // data.
            usados = total;
        }
    }
}
