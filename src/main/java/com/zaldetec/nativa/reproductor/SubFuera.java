package com.zaldetec.nativa.reproductor;

import kotlin.jvm.functions.Function1;

/**
 * Immutable external subtitle entry; all fields are non-null. `bajar` is an untyped Function1, so
 * callers must know what argument it takes and what it returns.
 */
public final class SubFuera {
    @org.jetbrains.annotations.NotNull
    private final java.lang.String idioma;
    @org.jetbrains.annotations.NotNull
    private final java.lang.String texto;
    @org.jetbrains.annotations.NotNull
    private final java.lang.String url;
    @org.jetbrains.annotations.NotNull
    private final java.lang.String codigo;
    @org.jetbrains.annotations.NotNull
    private final Function1 bajar;
    public static final int $stable = 8;
    
    public SubFuera(@org.jetbrains.annotations.NotNull
    java.lang.String idioma, @org.jetbrains.annotations.NotNull
    java.lang.String texto, @org.jetbrains.annotations.NotNull
    java.lang.String url, @org.jetbrains.annotations.NotNull
    java.lang.String codigo, @org.jetbrains.annotations.NotNull
    Function1 bajar) {
        super();
        this.idioma = idioma;
        this.texto = texto;
        this.url = url;
        this.codigo = codigo;
        this.bajar = bajar;
    }
    
    @org.jetbrains.annotations.NotNull
    public final java.lang.String getIdioma() {
        return idioma;
    }
    
    @org.jetbrains.annotations.NotNull
    public final java.lang.String getTexto() {
        return texto;
    }
    
    @org.jetbrains.annotations.NotNull
    public final java.lang.String getUrl() {
        return url;
    }
    
    @org.jetbrains.annotations.NotNull
    public final java.lang.String getCodigo() {
        return codigo;
    }
    
    @org.jetbrains.annotations.NotNull
    public final Function1 getBajar() {
        return bajar;
    }
}
