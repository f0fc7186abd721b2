/*
 * Runs once at process start. It stores the Application in MainInstance, then starts the printer
 * service and the analytics library only when the build flags turn them on.
 */
package it.privodex

import android.app.Application

import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener

import it.activities.MainInstance

class PrivodexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must run before anything reads Constant, whose fields call MainInstance.getInstance()
        // when the object is first loaded.
        MainInstance.setInstance(this)
        // The printer flag is a string compared with "true", so any other text, including "TRUE",
        // leaves the printer off.
        if (BuildConfig.printerSupport == "true") initSunmi()
        if (BuildConfig.isAppsFlyerEnable) initAppsFlyer()
    }
    private fun initSunmi() {
        SunmiPrintHelper.getInstance().initSunmiPrinterService(this)
    }

    private fun initAppsFlyer() {
        //Analytics
        val appsFlyerLib: AppsFlyerLib? = AppsFlyerLib.getInstance()
        appsFlyerLib?.init("", null, this)
        appsFlyerLib?.start(this, "", object : AppsFlyerRequestListener {
            override fun onSuccess() {
            }

            override fun onError(code: Int, message: String) {
            }
        })
    }
}
