package com.zaldetec.nativa.usenet;

/** Un trozo de un archivo: desde qué posición y cuántos bytes. */
public final class Tramo {
    private final ArchivoUsenet archivo;
    private final long desde;
    private final long largo;

    /**
     * desde is a byte position in archivo and largo a byte count, both stored as given.
     */
    public Tramo(ArchivoUsenet archivo, long desde, long largo) {
        this.archivo = archivo;
        this.desde = desde;
        this.largo = largo;
    }

    public ArchivoUsenet getArchivo() { return archivo; }

    public long getDesde() { return desde; }

    public long getLargo() { return largo; }
}
