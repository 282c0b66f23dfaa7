package com.zaldetec.nativa.tv;

public final class CanalesKt {

    /** Devuelve el texto con un espacio de ancho cero al final. */
    public static final String tal(String base) {
        // The result never equals base, yet it renders identically; a null base throws.
        return base.concat("\u200b");
    }
}
