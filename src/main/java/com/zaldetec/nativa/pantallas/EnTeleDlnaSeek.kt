package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.pantallas.EnTeleDlna.TeleDlna

/** Manda a la tele a saltar a la posición dada (Seek, REL_TIME). */
internal fun EnTeleDlna.seekSoap(d: TeleDlna, posMs: Long) = soap(d, "Seek",
    "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>${hms(posMs)}</Target>")
