// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marca lo que media3 no da por estable. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface UnstableApi {}
