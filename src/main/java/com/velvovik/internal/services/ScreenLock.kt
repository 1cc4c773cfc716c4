package com.velvovik.internal.services

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager

/**
 * Tells whether the user cannot see the screen: the keyguard is up or the display is off.
 */
internal class ScreenLock(context: Context) {

    private val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    private val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

    val isLocked: Boolean
        get() = keyguard?.isKeyguardLocked == true || power?.isInteractive == false
}
