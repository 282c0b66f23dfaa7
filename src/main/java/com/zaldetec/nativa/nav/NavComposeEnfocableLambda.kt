package com.zaldetec.nativa.nav

// Callback used by Enfocable that ignores the value it receives.
internal val NavComposeEnfocableLambda: (Long) -> Unit =
    { }
