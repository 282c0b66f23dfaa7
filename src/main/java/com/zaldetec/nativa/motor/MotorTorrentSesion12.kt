/*
 * Listens for the two alert types returned by types(). Save-resume-data alerts go to
 * MotorTorrent.guardarProgreso. Piece-finished alerts wake every thread waiting on
 * MotorTorrent.cerrojo.
 */
package com.zaldetec.nativa.motor

import org.libtorrent4j.AlertListener
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType
import org.libtorrent4j.alerts.SaveResumeDataAlert

class MotorTorrentSesion12 : AlertListener {
    public override fun alert(alert: Alert<*>) {
        if (alert is SaveResumeDataAlert) {
            MotorTorrent.guardarProgreso(alert)
        } else {
            // notifyAll needs cerrojo's monitor held, hence the synchronized block.
            synchronized(MotorTorrent.cerrojo) {
                (MotorTorrent.cerrojo as Object).notifyAll()
            }
        }
    }

    override fun types(): IntArray =
        intArrayOf(AlertType.SAVE_RESUME_DATA.swig(), AlertType.PIECE_FINISHED.swig())
}
