/*
 * Shows a biometric prompt when the device can use one. canUseBiometric asks BiometricManager
 * whether a weak-class biometric can authenticate right now, and show checks this first. If not,
 * show displays a short toast and calls onFallback. Otherwise it opens a prompt whose callbacks
 * run on the main executor: success calls onSuccess and any error calls onFallback.
 */
package click.payrun.app

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricHelper {
  /**
   * The same authenticator set is checked in canUseBiometric and passed to the prompt, so the
   * check matches what the prompt accepts.
   */
  private const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK

  fun canUseBiometric(context: Context): Boolean =
    BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

  /** The negative button (biometric_use_pin) and every error fall back to the PIN. */
  fun show(activity: FragmentActivity, onSuccess: () -> Unit, onFallback: () -> Unit = {}) {
    if (!canUseBiometric(activity)) {
      Toast.makeText(activity, R.string.biometric_unavailable, Toast.LENGTH_SHORT).show()
      onFallback()
      return
    }
    val callback = object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        onSuccess()
      }

      // onAuthenticationFailed is not overridden. A rejected finger leaves the prompt open, and
      // only an error, including a tap on the negative button, reaches onFallback.
      override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        onFallback()
      }
    }
    val info = BiometricPrompt.PromptInfo.Builder()
      .setTitle(activity.getString(R.string.biometric_title))
      .setSubtitle(activity.getString(R.string.biometric_subtitle))
      .setNegativeButtonText(activity.getString(R.string.biometric_use_pin))
      .setAllowedAuthenticators(AUTHENTICATORS)
      .build()
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
  }
}
