/*
 * Immutable colour theme: three strings identify it and twelve long fields carry its colours, all
 * set once by the constructor and exposed only through getters. The long values are stored
 * unchanged, with no validation or conversion.
 */
package com.zaldetec.nativa.ui;

/** Un tema de color: clave, nombre, familia y sus colores. */
public final class Tema {
    private final String clave;
    private final String nombre;
    private final String familia;
    private final long fondo;
    private final long superficie;
    private final long tarjeta;
    private final long borde;
    private final long acentoClaro;
    private final long rosa;
    private final long resplandor;
    private final long caja;
    private final long separador;
    private final long oscuro;
    private final long textoOscuro;
    private final long notas;

    /**
     * The arguments are positional and all twelve colours share the type long, so swapping two of
     * them still compiles. Keep the order from fondo through notas when adding a colour.
     */
    public Tema(String clave, String nombre, String familia, long fondo, long superficie, long tarjeta, long borde,
            long acentoClaro, long rosa, long resplandor, long caja, long separador, long oscuro, long textoOscuro,
            long notas) {
        this.clave = clave;
        this.nombre = nombre;
        this.familia = familia;
        this.fondo = fondo;
        this.superficie = superficie;
        this.tarjeta = tarjeta;
        this.borde = borde;
        this.acentoClaro = acentoClaro;
        this.rosa = rosa;
        this.resplandor = resplandor;
        this.caja = caja;
        this.separador = separador;
        this.oscuro = oscuro;
        this.textoOscuro = textoOscuro;
        this.notas = notas;
    }

    public final long getAcentoClaro() {
        return acentoClaro;
    }

    public final long getBorde() {
        return borde;
    }

    public final long getCaja() {
        return caja;
    }

    public final String getClave() {
        return clave;
    }

    public final String getFamilia() {
        return familia;
    }

    public final long getFondo() {
        return fondo;
    }

    public final String getNombre() {
        return nombre;
    }

    public final long getNotas() {
        return notas;
    }

    public final long getOscuro() {
        return oscuro;
    }

    public final long getResplandor() {
        return resplandor;
    }

    public final long getRosa() {
        return rosa;
    }

    public final long getSeparador() {
        return separador;
    }

    public final long getSuperficie() {
        return superficie;
    }

    public final long getTarjeta() {
        return tarjeta;
    }

    public final long getTextoOscuro() {
        return textoOscuro;
    }
}
