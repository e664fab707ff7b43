/*
 * Serves as the launch screen. It loads Remote Config defaults and starts a background fetch, then
 * sets up the shared app context, Crashlytics, in-app helper and ads. It then goes to the main
 * screen if a stored login exists, or to the login screen if not. Routing does not wait for the
 * fetch, which only logs its result. Both routes call finish(), so Back does not return here.
 */
package com.telvalia.instagram.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.MobileAds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.telvalia.instagram.R
import com.telvalia.instagram.helpers.AppHelper
import com.telvalia.instagram.helpers.InAppHelper
import com.telvalia.instagram.helpers.UserHelper
import io.fabric.sdk.android.Fabric

class SplashActivity : AppCompatActivity() {
    companion object {
        val TAG: String = "SplashActivity"
    }

    private lateinit var remoteConfig: FirebaseRemoteConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        //Firebase config
        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .setMinimumFetchIntervalInSeconds(4200)
                .build()
        remoteConfig.setConfigSettings(configSettings)
        // Keys listed in these XML defaults have values before any fetch succeeds.
        remoteConfig.setDefaults(R.xml.remote_config_defaults)


        fetchConfigs()

        // The application context is kept in a shared helper field because it stays valid after
        // this activity finishes.
        AppHelper.appContext = applicationContext
        Fabric.with(this, Crashlytics())
        InAppHelper.instance.init(applicationContext)

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

        if (UserHelper.checkLogin(applicationContext))
            OnSuccessLogin()
        else
            StartLoginActivity()


    }

    private fun fetchConfigs() {
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this
                ) { task ->
                    if (task.isSuccessful) {
                        // True when newly fetched values were activated, false when the active
                        // config was already current.
                        val updated = task.result
                        Log.d(TAG, "Config params updated: $updated")
                    } else {
                        Log.d(TAG, "Config params update failed")
                    }
                }
    }

    fun StartLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    fun OnSuccessLogin() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Shows a failed-login message and, unlike the two routes above, leaves this activity open.
     */
    fun OnFailLogin(error: String?) {
        Toast.makeText(applicationContext, error, Toast.LENGTH_LONG).show()
    }
}
