package it.privodex

import android.content.Context
import android.util.Log

/**
 * Stand-in for the Sunmi printer's SDK, which is not served and drives a device that is not
 * here: binding its service always answers that no printer is there.
 */
class SunmiPrintHelper private constructor() {

    fun initSunmiPrinterService(context: Context) {
        Log.w("SunmiPrintHelper", "No Sunmi printer service on ${context.packageName}")
    }

    companion object {
        private val instance = SunmiPrintHelper()

        fun getInstance() = instance
    }
}
