package it.privodex

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

@SuppressLint("CustomSplashScreen")
class SplashActivity : Activity() {

    private val splashTimeOut: Long = 1000 // 1 sec


    /**
     * Viene utilizzato essenzialmente per le inizializzazioni
     *
     * @param savedInstanceState specifica la posizione del bundle
     *
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_layout)

        //crea una Intent esplicita al login se la biometria è attiva, altrimenti al main
        val intent = Intent(
            this,
            if (BuildConfig.isBiometryEnabled) LoginActivity::class.java else MainActivity::class.java
        )


        //nuovo controllo che verifica se ci sono Extra nell'intento di avvio di questa attività.
        if (this@SplashActivity.intent.extras != null)
        {
            // A missing key yields the string "null", not a null value.
            val url = this@SplashActivity.intent.extras!!["url_android"].toString()
            val action = this@SplashActivity.intent.extras!!["action"].toString()

            //check se è action personalizzata di apps2push [DEEP_LINK]
            if (action == "DEEP_LINK") {
                intent.putExtra("url_android", url)
                intent.putExtra("action", action)
            }
        }

        //ritardo della la starting activity
        val mainHandler = Handler(Looper.getMainLooper())
        // After the 1000 ms delay, finish() removes the splash from the back stack.
        mainHandler.postDelayed({
            startActivity(intent)
            finish()
        }, splashTimeOut)
    }
}
