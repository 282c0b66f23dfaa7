/*
 * Acts as three-argument row content of RowScope, Composer and change flags, with two shapes set
 * by the constructor. One constructor stores a change callback and a click callback and sets
 * classId 0. The other stores a provider source and a list and sets classId 1.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Proveedores

class InicioLambda99 : Function3<Any?, Any?, Any?, Any?> {
    val classId: Int
    val first: Any?
    val number: Int
    val second: Any?

    constructor(fuente: Proveedores.Fuente, number: Int, list: List<*>) {
        this.classId = 1
        this.first = fuente
        // number is shared by both branches and passed to each helper unchanged.
        this.number = number
        this.second = list
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (classId) {
            0 -> {
                // first and second are read differently in each branch, so their types are only
                // right when classId matches the constructor that filled them.
                val onChange = first as Function1<*, *>
                val onClick = second as Function0<*>
                val scope = p1 as RowScope
                val composer = p2 as Composer
                val changed = p3 as Int
                inicioRowContent(onChange, onClick, number, scope, composer, changed)
            }
            else -> {
                val fuente = first as Proveedores.Fuente
                val list = second as List<*>
                val scope = p1 as RowScope
                val composer = p2 as Composer
                val changed = p3 as Int
                fuenteRowContent(fuente, number, list, scope, composer, changed)
            }
        }
    }

    constructor(onChange: Function1<*, *>, onClick: Function0<*>, number: Int) {
        this.classId = 0
        this.first = onChange
        this.second = onClick
        this.number = number
    }
}
