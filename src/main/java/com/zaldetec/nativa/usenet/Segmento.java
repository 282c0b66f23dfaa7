package com.zaldetec.nativa.usenet;

/** Segmento de un archivo NZB. */
public final class Segmento {
    /**
     * Compared as unsigned when ArchivoNzb sorts its segments.
     */
    private final int numero;      // número de parte dentro del archivo
    /**
     * ArchivoNzb.getBytes adds these values to get the file size.
     */
    private final long bytes;      // tamaño en bytes
    private final String id;       // message-id

    public Segmento(int numero, long bytes, String id) {
        this.numero = numero;
        this.bytes = bytes;
        this.id = id;
    }

    public int getNumero() { return numero; }
    public long getBytes() { return bytes; }
    public String getId() { return id; }
}
