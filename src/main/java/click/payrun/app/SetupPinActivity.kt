/*
 * Screen where the user creates a PIN by typing it twice on a keypad. PinPadController calls
 * onPinEntered with each completed PIN. The first entry is held in firstPin while the subtitle
 * asks for confirmation. A matching second entry is saved through SecureAuthStore, which can be
 * followed by a biometric prompt, before the screen finishes with RESULT_OK. A mismatch returns to
 * the first step, and the skip button finishes with RESULT_CANCELED.
 */
package click.payrun.app

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SetupPinActivity : AppCompatActivity() {
    private lateinit var pinController: PinPadController
    private lateinit var subtitle: TextView
    private lateinit var errorView: TextView
    /**
     * Null while waiting for the first entry; otherwise it holds that entry so the confirmation
     * can be compared against it.
     */
    private var firstPin: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_pin)

        subtitle = findViewById(R.id.setup_subtitle)
        errorView = findViewById(R.id.setup_error)

        // Only the ten digit buttons and delete are wired, each keyed by its view id, and no
        // biometric button is passed.
        pinController = PinPadController(
            dotsView = findViewById(R.id.setup_pin_dots),
            buttons = mapOf(
                R.id.s_btn1 to findViewById(R.id.s_btn1),
                R.id.s_btn2 to findViewById(R.id.s_btn2),
                R.id.s_btn3 to findViewById(R.id.s_btn3),
                R.id.s_btn4 to findViewById(R.id.s_btn4),
                R.id.s_btn5 to findViewById(R.id.s_btn5),
                R.id.s_btn6 to findViewById(R.id.s_btn6),
                R.id.s_btn7 to findViewById(R.id.s_btn7),
                R.id.s_btn8 to findViewById(R.id.s_btn8),
                R.id.s_btn9 to findViewById(R.id.s_btn9),
                R.id.s_btn0 to findViewById(R.id.s_btn0),
            ),
            delButton = findViewById(R.id.s_btn_del),
            bioButton = null,
            onPinComplete = { pin -> onPinEntered(pin) },
        )

        findViewById<TextView>(R.id.btn_skip_pin).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun onPinEntered(pin: String) {
        if (firstPin == null) {
            firstPin = pin
            subtitle.setText(R.string.setup_pin_confirm)
            pinController.clear()
            return
        }
        if (firstPin != pin) {
            // Clearing firstPin means both entries must be typed again after a mismatch.
            firstPin = null
            subtitle.setText(R.string.setup_pin_create)
            pinController.showError(errorView, getString(R.string.setup_pin_mismatch))
            return
        }
        // This also enables biometrics in the store.
        SecureAuthStore.setPin(this, pin)
        if (BiometricHelper.canUseBiometric(this)) {
            // Both lambdas call finishSuccess, so the result is RESULT_OK whichever one runs, and
            // the PIN is already saved at this point.
            BiometricHelper.show(this, { finishSuccess() }, { finishSuccess() })
        } else {
            finishSuccess()
        }
    }

    private fun finishSuccess() {
        setResult(RESULT_OK)
        finish()
    }
}
