/*
 * Holds two mutable states and routes each three-argument call to one of two static handlers,
 * picked by classId, passing both states along with the call's arguments.
 */
package com.zaldetec.nativa.pantallas;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function3;

public final /* synthetic */ class EditorAvatarKtExternalSyntheticLambda5 implements Function3 {
    /**
     * Selects the target: 0 sends calls to the EditorAvatarKt handler, and every other value goes
     * to the ComposableSingletons$AjustesKt one.
     */
    public final /* synthetic */ int classId;
    public final MutableState state;
    public final MutableState extra;

    public /* synthetic */ EditorAvatarKtExternalSyntheticLambda5(int i, MutableState mutableState, MutableState mutableState2) {
        this.classId = i;
        this.state = mutableState;
        this.extra = mutableState2;
    }

    public final Object invoke(Object obj, Object obj2, Object obj3) {
        // Both branches unbox the third argument as an int, so it must be an Integer or the cast
        // throws.
        int intValue = ((Integer) obj3).intValue();
        switch (this.classId) {
            case 0:
                // Reads the first argument as a Float and the second as a Composer.
                return EditorAvatarKt.$r8$lambda$rHtZ0vEZuPUwTHBcFmc2kKNFkRI(this.state, this.extra, ((Float) obj).floatValue(), (Composer) obj2, intValue);
            default:
                // Reads the first argument as a ColumnScope instead.
                return ComposableSingletons$AjustesKt.$r8$lambda$VzjhpRTLpqWIIjfhXzhChwTTGr8(this.state, this.extra, (ColumnScope) obj, (Composer) obj2, intValue);
        }
    }
}
