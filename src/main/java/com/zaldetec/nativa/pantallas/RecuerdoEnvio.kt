package com.zaldetec.nativa.pantallas

// Lo que se recuerda de cada tele para el envío, leído y escrito con las
// funciones que se le dan.
class RecuerdoEnvio(
    private val leer: (String) -> String?,
    private val escribir: (String, String) -> Unit
)
{
    /**
     * The mark goes under its own key derived from the IP, apart from the stored form.
     */
    fun marcarMia(ip: String) = escribir(ReglasEnvio.claveMia(ip), "si")
    fun esMia(ip: String): Boolean = leer(ReglasEnvio.claveMia(ip)) == "si"

    fun primero(ip: String, modelo: String): ReglasEnvio.Forma =
        ReglasEnvio.primero(leer(ip), modelo)

    /**
     * The form that worked is saved under the bare IP, and primero reads it back.
     */
    fun funciono(ip: String, forma: ReglasEnvio.Forma) =
        escribir(ip, ReglasEnvio.texto(forma))
}
