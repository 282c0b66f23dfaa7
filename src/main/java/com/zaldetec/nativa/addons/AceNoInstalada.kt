package com.zaldetec.nativa.addons

/** La app de Ace Stream no está instalada en el aparato. */
class AceNoInstalada : Exception("Ace Stream no está instalado")
