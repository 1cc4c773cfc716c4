package com.velvovik.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.sdk.base.CASEvent

/**
 * The example app: starts the SDK for the manager id given in the intent ("demo" by default)
 * and logs what the SDK reports.
 */
class ExampleActivity : Activity() {

    lateinit var manager: MediationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CAS.settings.debugMode = true
        val managerId = intent.getStringExtra(EXTRA_MANAGER_ID) ?: "demo"
        manager = CAS.buildManager(this, managerId, AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag())
        log("SDK ${CAS.getSDKVersion()} started for manager '${manager.getManagerID()}'")
        @Suppress("UNCHECKED_CAST")
        (manager.getOnAdLoadEvent() as CASEvent<AdLoadCallback>).add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) = log("$type loaded")

            override fun onAdFailedToLoad(type: AdType, error: String?) = log("$type failed to load: $error")
        })
    }

    private fun log(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        const val TAG = "Example"
        const val EXTRA_MANAGER_ID = "managerId"
    }
}
