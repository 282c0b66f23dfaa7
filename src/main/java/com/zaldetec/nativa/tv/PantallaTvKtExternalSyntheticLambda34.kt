/*
 * Wraps one no-argument function so that it can be routed to nine different handlers, each of
 * which receives only that function.
 */
package com.zaldetec.nativa.tv

class PantallaTvKtExternalSyntheticLambda34(
    private val function: Function0<*>,
    // Picks which lambda body this instance runs.
    private val classId: Int,
) : () -> Any? {
    /**
     * classId 0 through 7 map one-to-one to the first eight handlers; 8, negatives and any larger
     * value all fall to the last.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> lambda_Ht0J8KuZg4SLfThDetCfsb1WO9s(function)
            1 -> lambda_6V9IMPJuWiaWQVBUrx85sp3NvmQ(function)
            2 -> lambda_jqgRVqVaV3mr_KUwpJUWw551AB8(function)
            3 -> lambda_bzimUlOlxSjJMprAm8OKow2tUfg(function)
            4 -> lambda_84Xxh5DMTjVLV9D1EkYNkAOsI8M(function)
            5 -> lambda_CgjGFHcsV_PCKuD7m4z3_gPtRL4(function)
            6 -> lambda_OQCWOXLHj8hjf_OxtvNnnrjRiQU(function)
            7 -> lambda_dAc_1qoaVOpDgxdz08LT2uVxYus(function)
            else -> lambda_QFe0lAq3softHK6B2B6EDwM8kRw(function)
        }
    }
}
