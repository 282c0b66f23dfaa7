package com.zaldetec.nativa.addons

/** El motor de Ace Stream pide Premium para abrir [ref] en otro reproductor. */
class AcePremium(val ref: AceStream.Ref) : Exception("Ace Stream pide Premium para este enlace")
