package com.zaldetec.nativa.pantallas

import com.google.android.gms.tasks.OnSuccessListener

// Adaptador SAM: pasa el resultado de la tarea a la función de Kotlin.
internal class EnTeleBasicaOnSuccessListener(
    private val function: (Any?) -> Unit
) : OnSuccessListener<Any?> {
    /**
     * Passes the task result on unchanged, null included.
     */
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
