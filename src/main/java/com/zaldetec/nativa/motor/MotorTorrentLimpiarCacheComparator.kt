/*
 * Orders File values by lastModified ascending, oldest first; a non-File throws
 * ClassCastException.
 */
package com.zaldetec.nativa.motor

import java.io.File

class MotorTorrentLimpiarCacheComparator<T> : Comparator<T> {
    override fun compare(fileA: T, fileB: T): Int {
        return compareValues(
            (fileA as File).lastModified(),
            (fileB as File).lastModified()
        )
    }
}
