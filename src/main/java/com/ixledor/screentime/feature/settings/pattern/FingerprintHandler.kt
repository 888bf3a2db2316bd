/*
 * Bridges the platform fingerprint callback to the app's Callback: startAuth makes a fresh
 * CancellationSignal and starts listening with this object as receiver, stopAuth cancels the
 * latest one, and each result is forwarded with its message as a String and its code dropped.
 */
package com.ixledor.screentime.feature.settings.pattern

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal

/** Listens for a finger on the sensor and tells [callback] the outcome. */
@Suppress("DEPRECATION")
class FingerprintHandler(context: Context, private val callback: Callback) :
    FingerprintManager.AuthenticationCallback() {

    interface Callback {
        fun onAuthenticationError(help: String?)
        fun onAuthenticationHelp(help: String?)
        fun onAuthenticationFailed()
        fun onAuthenticationSucceeded()
    }

    private var cancellationSignal: CancellationSignal? = null

    fun startAuth(manager: FingerprintManager?, cryptoObject: FingerprintManager.CryptoObject?) {
        cancellationSignal = CancellationSignal()
        // With a null manager nothing starts, though the new signal is still kept.
        manager?.authenticate(cryptoObject, cancellationSignal, 0, this, null)
    }

    fun stopAuth() {
        // Before any startAuth there is no signal and nothing happens.
        cancellationSignal?.cancel()
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) =
        callback.onAuthenticationError(errString?.toString())

    override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) =
        callback.onAuthenticationHelp(helpString?.toString())

    override fun onAuthenticationFailed() = callback.onAuthenticationFailed()

    /**
     * The authentication result itself is not passed on.
     */
    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) =
        callback.onAuthenticationSucceeded()
}
