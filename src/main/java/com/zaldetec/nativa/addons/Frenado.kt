package com.zaldetec.nativa.addons

/** El addon pide ir más despacio (HTTP 429) y quien pide no quiere esperar. */
class Frenado : Exception("El addon pide ir más despacio.")
