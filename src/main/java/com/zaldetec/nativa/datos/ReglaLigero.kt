package com.zaldetec.nativa.datos

import java.io.File

/**
 * Si el aparato cuenta como ligero, mirando también los "CPU part" de /proc/cpuinfo.
 */
object ReglaLigero {

    // Los "CPU part" que cuentan como sencillos.
    private val SENCILLOS = setOf(0xC05, 0xC07, 0xC09, 0xD04, 0xD03, 0xD05, 0xD46, 0xD80)

    /**
     * Ligero si [arcaicos] no pasa de 2 o [PAENES] es menor que 1.5. Si no, nunca desde
     * 2.5 y, por debajo, solo si todas las [partes] son sencillas (o no hay ninguna).
     */
    fun ligero(PAENES: Double, arcaicos: Int, partes: List<Int>): Boolean {
        // These two checks come before the CPU parts are looked at.
        if (arcaicos <= 2 || PAENES < 1.5) return true
        if (PAENES >= 2.5) return false
        // all is true on an empty list, so an unreadable cpuinfo counts as simple between 1.5 and
        // 2.5.
        return partes.all { it in SENCILLOS }
    }

    /** Los valores hexadecimales de cada línea "CPU part" del texto. */
    fun partes(cpuinfo: String): List<Int> =
        Regex("""CPU part\s*:\s*0x([0-9a-fA-F]+)""").findAll(cpuinfo)
            .mapNotNull { it.groupValues[1].toIntOrNull(16) }.toList()

    /**
     * Any read error yields an empty list, which ligero treats as all simple.
     */
    fun partesDeAqui(): List<Int> = try {
        partes(File("/proc/cpuinfo").readText())
    } catch (e: Exception) { emptyList() }
}
