/*
 * Function0 that reuses one object layout for three unrelated calls. Each constructor fixes
 * $r8$classId and its own field types: id 0 calls MotorNativo with a String, a Boolean and a
 * boolean, id 1 calls AddonsApp with an AddonDeLaApp, a boolean and an App, and id 2 calls
 * MisListasUiKt with a boolean, an App and a Function0.
 */
package com.zaldetec.nativa.motor;

import com.zaldetec.nativa.addons.app.AddonDeLaApp;
import com.zaldetec.nativa.addons.app.AddonsApp;
import com.zaldetec.nativa.tv.MisListasUiKt;
import com.zaldetec.nativa.ui.App;

import kotlin.jvm.functions.Function0;

public final class MotorNativo$$ExternalSyntheticLambda8 implements Function0 {
    public final int $r8$classId;
    /**
     * f$0 and f$1 are declared as Object, and their real types depend on the id. invoke casts them
     * to match, so an id paired with the wrong objects throws ClassCastException.
     */
    public final Object f$0;
    public final boolean f$2;
    public final Object f$1;

    public MotorNativo$$ExternalSyntheticLambda8(AddonDeLaApp addonDeLaApp, boolean z, App app) {
        this.$r8$classId = 1;
        this.f$0 = addonDeLaApp;
        this.f$2 = z;
        // For id 1 the App is kept in f$1, which is where case 1 reads it back.
        this.f$1 = app;
    }

    @Override
    public final Object invoke() {
        switch (this.$r8$classId) {
            case 0:
                return MotorNativo.$r8$lambda$_I_wXMza3y4uUkBHLhK70VeIXow((String) this.f$0, (Boolean) this.f$1, this.f$2);
            case 1:
                AddonDeLaApp addonDeLaApp = (AddonDeLaApp) this.f$0;
                App app = (App) this.f$1;
                return AddonsApp.$r8$lambda$katQPWFR4TnNHrSMtbtdpCkw2rI(addonDeLaApp, this.f$2, app);
            default:
                App app2 = (App) this.f$0;
                Function0 function0 = (Function0) this.f$1;
                // Id 2 passes the boolean first, ahead of the App and the Function0.
                return MisListasUiKt.$r8$lambda$GD_o0ojw9S4tfz3BkN0KyrefJx4(this.f$2, app2, function0);
        }
    }

    public MotorNativo$$ExternalSyntheticLambda8(String str, Boolean bool, boolean z) {
        this.$r8$classId = 0;
        this.f$0 = str;
        this.f$1 = bool;
        this.f$2 = z;
    }

    public MotorNativo$$ExternalSyntheticLambda8(boolean z, App app, Function0 function0) {
        this.$r8$classId = 2;
        this.f$2 = z;
        // For id 2 the App goes in f$0 and the Function0 in f$1, the reverse of the id 1 layout.
        this.f$0 = app;
        this.f$1 = function0;
    }
}
