/*
 * Immutable holder of a person's name, role and optional photo, set once in the constructor and
 * exposed through getters.
 */
package com.zaldetec.nativa.reproductor;

public final class PersonaDetalles {
    @org.jetbrains.annotations.NotNull
    private final java.lang.String nombre;
    @org.jetbrains.annotations.NotNull
    private final java.lang.String papel;
    /**
     * This is the only optional field: it may be null, while name and role are declared non-null.
     */
    @org.jetbrains.annotations.Nullable
    private final java.lang.String foto;
    public static final int $stable = 0;
    
    public PersonaDetalles(@org.jetbrains.annotations.NotNull
    java.lang.String nombre, @org.jetbrains.annotations.NotNull
    java.lang.String papel, @org.jetbrains.annotations.Nullable
    java.lang.String foto) {
        super();
        this.nombre = nombre;
        this.papel = papel;
        this.foto = foto;
    }
    
    @org.jetbrains.annotations.NotNull
    public final java.lang.String getNombre() {
        return nombre;
    }
    
    @org.jetbrains.annotations.NotNull
    public final java.lang.String getPapel() {
        return papel;
    }
    
    @org.jetbrains.annotations.Nullable
    public final java.lang.String getFoto() {
        return foto;
    }
}
