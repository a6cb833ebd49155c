/*
 * Keeps MainActivity behind a stored PIN or biometric check, and skips straight to MainActivity
 * when no PIN is saved. The digit buttons are handed to PinPadController, and its completion
 * callback checks the entered PIN with SecureAuthStore. A correct PIN and a successful biometric
 * prompt both end in openMain, which unlocks AppLockManager, starts MainActivity and finishes this
 * screen. The "other login" link instead clears the session and asks MainActivity for a fresh
 * login through the force_login extra.
 */
package click.payrun.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class LockActivity : AppCompatActivity() {
  private lateinit var pinController: PinPadController
  private lateinit var errorView: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // With no PIN the early return skips the layout, so pinController and errorView stay unset and
    // nothing else here may use them on that path.
    if (!SecureAuthStore.hasPin(this)) {
      openMain(unlockedSession = true)
      return
    }

    setContentView(R.layout.activity_lock)
    errorView = findViewById(R.id.pin_error)
    val dotsView = findViewById<LinearLayout>(R.id.pin_dots)
    val buttons: Map<Int, Button> = mapOf(
      R.id.btn1 to findViewById(R.id.btn1),
      R.id.btn2 to findViewById(R.id.btn2),
      R.id.btn3 to findViewById(R.id.btn3),
      R.id.btn4 to findViewById(R.id.btn4),
      R.id.btn5 to findViewById(R.id.btn5),
      R.id.btn6 to findViewById(R.id.btn6),
      R.id.btn7 to findViewById(R.id.btn7),
      R.id.btn8 to findViewById(R.id.btn8),
      R.id.btn9 to findViewById(R.id.btn9),
      R.id.btn0 to findViewById(R.id.btn0),
    )
    val bioBtn = findViewById<Button>(R.id.btn_bio)
    // Both conditions must hold to keep the button. INVISIBLE still keeps its space in the layout,
    // so the keypad does not shift.
    if (!BiometricHelper.canUseBiometric(this) || !SecureAuthStore.isBiometricEnabled(this)) {
      bioBtn.visibility = View.INVISIBLE
    }

    pinController = PinPadController(
      dotsView = dotsView,
      buttons = buttons,
      delButton = findViewById(R.id.btn_del),
      bioButton = bioBtn,
      onPinComplete = { pin ->
        if (SecureAuthStore.verifyPin(this, pin)) {
          openMain(unlockedSession = true)
        } else {
          pinController.showError(errorView, getString(R.string.lock_wrong_pin))
        }
      },
      onBiometric = { tryBiometric() },
    )

    findViewById<TextView>(R.id.btn_other_login).setOnClickListener {
      clearSessionAndLogin()
    }
  }

  override fun onResume() {
    super.onResume()
    // Mirrors the onCreate check, so the biometric prompt only opens when the lock screen is
    // actually in use.
    if (!SecureAuthStore.hasPin(this)) return
    // Runs on every resume, so the prompt reopens each time the screen comes back to the
    // foreground.
    if (SecureAuthStore.isBiometricEnabled(this) && BiometricHelper.canUseBiometric(this)) {
      tryBiometric()
    }
  }

  private fun tryBiometric() {
    // Only a success action is passed, so the PIN pad stays open as the fallback.
    BiometricHelper.show(this, {
      openMain(unlockedSession = true)
    })
  }

  private fun openMain(unlockedSession: Boolean) {
    if (unlockedSession) {
      AppLockManager.unlock()
    }
    val intent = Intent(this, MainActivity::class.java).apply {
      // CLEAR_TOP drops any activities above an existing MainActivity, and finish() removes the
      // lock screen so Back cannot return to it.
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    }
    startActivity(intent)
    finish()
  }

  private fun clearSessionAndLogin() {
    SessionManager.clearSession(this)
    // Unlocks even though the session is cleared, so MainActivity opens with the lock released and
    // force_login set.
    AppLockManager.unlock()
    val intent = Intent(this, MainActivity::class.java).apply {
      putExtra("force_login", true)
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    }
    startActivity(intent)
    finish()
  }
}
