package it.privodex

import android.content.pm.PackageManager

import it.activities.MainInstance

object Constant {
    const val CHECK_TOKEN = "https://www.gaming-operator.example/platform/api/v1/checktoken"
    const val GET_URL = "https://www.gaming-operator.example/platform/api/v1/appinfo/"
    const val GET_BIOMETRIC_TOKEN = "https://www.gaming-operator.example/platform/api/v1/gettoken"

    //L'getInstance() permette di recuperare il contesto corrente.
    val manager = MainInstance.getInstance().packageManager

    //Questa riga di codice permette di ottenere informazioni sull'applicazione installata.
    val info = manager.getPackageInfo(
        MainInstance.getInstance().packageName,
        PackageManager.GET_ACTIVITIES
    )


    const val SUBSCRIBE_APP_2_PUSH = " https://cloud.apps2push.it/services/v1/recipients/subscribe"
}
