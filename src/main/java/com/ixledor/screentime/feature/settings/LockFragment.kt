/*
 * Gates access behind a drawn unlock pattern and, when enabled, a fingerprint. The flow runs as
 * follows. onViewCreated attaches the pattern listener. onResume arms pattern checking by setting
 * state to 2. onStart sets up fingerprint auth: it creates an AndroidKeyStore AES key, initializes
 * a cipher with it, and hands both to FingerprintHandler, whose callbacks return here. A correct
 * pattern or a matched fingerprint posts "HOME_TAG_ROOT" to the view model. Wrong patterns count
 * down a persisted NUMBER_FAIL budget, and when it runs out the app finishes. onStop cancels
 * pending pattern clears and stops fingerprint listening.
 */
package com.ixledor.screentime.feature.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.feature.settings.pattern.FingerprintHandler
import me.zhanghai.android.patternlock.PatternUtils
import me.zhanghai.android.patternlock.PatternView
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemodepro.R

import es.dmoral.toasty.Toasty

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

class LockFragment : BaseFragment(), PatternView.OnPatternListener, FingerprintHandler.Callback {

    /**
     * Stays 0 until onResume sets it to 2. Full-length patterns are only checked against the
     * stored one while it is 2, but the under-4-dots rejection runs regardless.
     */
    private var state = 0
    private var fingerprintManager: FingerprintManager? = null
    private var keyStore: KeyStore? = null
    private var keyGenerator: KeyGenerator? = null
    private var cipher: Cipher? = null
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    /**
     * Stays null unless cipherInit succeeds, which is why the stop calls use ?.
     */
    private var helper: FingerprintHandler? = null

    override fun onAuthenticationError(help: String?) {
        if (Util.isFingerprintEnable(context!!)) {
            helper?.stopAuth()
        }
    }

    override fun onAuthenticationHelp(help: String?) {
        // Throws if the handler passes null help text.
        showToast(help!!)
    }

    override fun onAuthenticationFailed() {
        showToast(getString(com.arainyday.pubgmode.gamemode.R.string.no_match))
    }

    override fun onAuthenticationSucceeded() {
        // Navigates the same way a correct pattern does.
        mainViewModel.showFragmentEvent.value = "HOME_TAG_ROOT"
    }

    override fun onStart() {
        super.onStart()

        // Started on every start, since onStop stops it.
        if (Util.isFingerprintEnable(context!!)) {
            initFingerprint()
        }
    }

    private fun showToast(content: String) {
        Toasty.info(
            context!!, content, Toast.LENGTH_SHORT, false
        ).show()
    }

    private fun initFingerprint() {
        // The manager is assigned before the permission and enrollment checks, so it is set even
        // when those checks return early.
        fingerprintManager = context!!.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        if (!fingerprintManager!!.hasEnrolledFingerprints()) {
            return
        }

        // Runs on every start, regenerating the key under the package-name alias before the cipher
        // reads it back.
        generateKey()

        if (cipherInit()) {
            cryptoObject = FingerprintManager.CryptoObject(cipher!!)
            helper = FingerprintHandler(context!!, this)
            helper!!.startAuth(fingerprintManager, cryptoObject)
        }
    }

    /**
     * A failure to get the key store is only printed, leaving keyStore as it was. Every other
     * failure is rethrown as a RuntimeException.
     */
    protected fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: Exception) {
            e.printStackTrace()
        }


        try {
            keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
            )
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }

        try {
            keyStore!!.load(null)
            // The alias is the package name, which must match the lookup in cipherInit. Because
            // user authentication is required, the key is only usable through the fingerprint
            // CryptoObject.
            keyGenerator!!.init(
                KeyGenParameterSpec.Builder(
                    context!!.packageName,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7
                    )
                    .build()
            )
            keyGenerator!!.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        } catch (e: CertificateException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Returns true once the cipher is initialized for encryption with the stored key. It returns
     * false only when the key is permanently invalidated; every other failure is rethrown.
     */
    fun cipherInit(): Boolean {
        try {
            // Builds the transformation string "AES/CBC/PKCS7Padding", matching the block mode and
            // padding the key was generated with.
            cipher = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }

        try {
            keyStore!!.load(null)
            val key = keyStore!!.getKey(context!!.packageName, null) as SecretKey
            cipher!!.init(Cipher.ENCRYPT_MODE, key)
            //return true if the cipher has been initialized successfully
            return true
        } catch (e: KeyPermanentlyInvalidatedException) {

            //return false if the key has been invalidated
            return false
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }
    }

    override fun onResume() {
        super.onResume()
        // Arms the pattern check in onPatternDetected.
        state = 2
        mainViewModel.showTitleEvent.value = getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_confirm_pattern)
        // Full-screen mode is switched back off in onStop.
        mainViewModel.showFullScreenEvent.value = true
    }

    override fun onPatternCleared() {}

    override fun onPatternCellAdded(pattern: List<PatternView.Cell>?) {}

    override fun onPatternStart() {
        // Clears the red "wrong" styling left by a previous failed attempt as soon as a new
        // pattern starts.
        view!!.findViewById<PatternView>(R.id.pattern).displayMode = PatternView.DisplayMode.Correct
    }

    override fun getLayoutId(): Int {
        return com.arainyday.pubgmode.gamemode.R.layout.fragment_lock
    }

    private fun isCorrect(pa: String): Boolean {
        // Compares the SHA-1 string of the drawn pattern with the stored value. An empty string
        // never matches, even if the stored pattern is empty too.
        return !TextUtils.isEmpty(pa) && pa == Util.getPattern(context!!)
    }

    override fun onViewCreated(view: View?) {
        this.view!!.findViewById<PatternView>(R.id.pattern).setOnPatternListener(this)
        // The prompt mentions the fingerprint only when fingerprint unlock is enabled.
        this.view!!.findViewById<TextView>(R.id.statusDisplay).setText(
            if (!Util.isFingerprintEnable(context!!))
                com.arainyday.pubgmode.gamemode.R.string.mb_label_draw_unlock_pattern
            else
                com.arainyday.pubgmode.gamemode.R.string.mb_label_use_fingerprint_or_draw_unlock_pattern
        )
    }

    private fun getNumberFail(): Int {
        // Defaults to 5 attempts when nothing is stored yet.
        return Util.getInt(context!!, "NUMBER_FAIL", 5)
    }

    private fun setNumberFail(i: Int) {
        Util.setInt(context!!, "NUMBER_FAIL", i)
    }

    override fun onPatternDetected(patterns: List<PatternView.Cell>?) {

        when {
            // Too-short patterns are rejected with a vibration and a brief wrong display. They
            // never consume an attempt.
            patterns!!.size < 4 -> {
                mainViewModel.showToastEvent.value = getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_connect_4_dots)
                Util.vibrate(context!!)
                view!!.findViewById<PatternView>(R.id.pattern)
                    .displayMode = PatternView.DisplayMode.Wrong
                view!!.findViewById<PatternView>(R.id.pattern)
                    .postDelayed(clearPatternRunnable, 150L)
            }
            else -> {
                val sha1 = PatternUtils.patternToSha1String(patterns)
                if (state == 2) {
                    if (isCorrect(sha1)) {
                        view!!.findViewById<PatternView>(R.id.pattern)
                            .postDelayed(clearPatternRunnable, 150L)
                        // A correct pattern restores the full budget of 5.
                        setNumberFail(5)
                        mainViewModel.showFragmentEvent.value = "HOME_TAG_ROOT"
                    } else {
                        Util.vibrate(context!!)
                        val numberFail = getNumberFail()
                        // A value of 1 means this was the last attempt, so the app finishes. The
                        // counter is not written here, so it stays 1 and the next wrong pattern
                        // finishes the app again.
                        if (numberFail == 1) {
                            mainViewModel.showToastEvent.value =
                                getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_incorrect_pattern_draw)
                            mainViewModel.finishAppEvent.call()
                        } else {
                            // For example, a stored 5 becomes 4 and the toast shows 4 attempts
                            // left. A stored 2 becomes 1, and the toast uses the literal " 1 ".
                            val tNumber = numberFail - 1
                            setNumberFail(tNumber)
                            if (numberFail == 2) {
                                mainViewModel.showToastEvent.value =
                                    getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_incorrect_pattern_draw) + " 1 " + getString(
                                        com.arainyday.pubgmode.gamemode.R.string.mb_message_attempt_left
                                    )
                            } else {
                                mainViewModel.showToastEvent.value =
                                    getString(com.arainyday.pubgmode.gamemode.R.string.mb_message_incorrect_pattern_draw) + " " + tNumber + " " + getString(
                                        com.arainyday.pubgmode.gamemode.R.string.mb_message_attempt_left
                                    )
                            }
                            view!!.findViewById<PatternView>(R.id.pattern)
                                .displayMode = PatternView.DisplayMode.Wrong
                            view!!.findViewById<PatternView>(R.id.pattern)
                                .postDelayed(clearPatternRunnable, 150L)
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the drawn pattern 150 ms after a result so the wrong or correct display is briefly
     * visible.
     */
    private val clearPatternRunnable = Runnable {
        view!!.findViewById<PatternView>(R.id.pattern).clearPattern()
    }

    override fun onStop() {
        // Removes any pending clear so it cannot fire after the fragment stops.
        view!!.findViewById<PatternView>(R.id.pattern).removeCallbacks(clearPatternRunnable)
        mainViewModel.showFullScreenEvent.value = false
        if (Util.isFingerprintEnable(context!!)) {
            helper?.stopAuth()
        }
        super.onStop()
    }
}
