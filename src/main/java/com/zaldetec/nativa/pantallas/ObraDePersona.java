/*
 * Immutable pairing of an Obra with two non-null strings, a role and a description, each available
 * through a getter.
 */
package com.zaldetec.nativa.pantallas;

import com.zaldetec.nativa.catalogo.Obra;

final class ObraDePersona {

    private final String como;

    private final Obra obra;

    private final String papel;

    public ObraDePersona(Obra obra, String papel, String como) {
        obra.getClass();
        papel.getClass();
        como.getClass();
        this.obra = obra;
        this.papel = papel;
        this.como = como;
    }

    public final String getComo() {
        return this.como;
    }

    public final Obra getO() {
        return this.obra;
    }

    public final String getPapel() {
        return this.papel;
    }
}
