/*
 * Drives LockActivity and SetupPinActivity through their PIN pads, clicking buttons found by
 * resource name. The lock tests check the filled-dot count, the error text and how it hides again,
 * unlocking with hand-off to MainActivity, and the biometric button and prompt. They also cover
 * the other-login path that clears the session. The setup tests check the two-step PIN entry with
 * match, mismatch and skip.
 */
package click.payrun.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LockTest : AppTest() {
  /**
   * Each digit's button is looked up by the id name btn plus the digit, with a prefix such as s_
   * on the setup screen. Layout ids must follow that pattern.
   */
  private fun Activity.type(pin: String, prefix: String = "") = pin.forEach { digit ->
    findViewById<View>(resources.getIdentifier("${prefix}btn$digit", "id", packageName)).performClick()
  }

  private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

  private fun Activity.nextStarted() = shadowOf(this).nextStartedActivity

  /**
   * A dot counts as filled when its background was created from pin_dot_filled, the drawable
   * PinPadController sets for entered digits.
   */
  private fun filledDots(dots: LinearLayout) = (0 until dots.childCount).count {
    shadowOf(dots.getChildAt(it).background).createdFromResId == R.drawable.pin_dot_filled
  }

  @Test
  fun wrongPinShowsErrorAndClearsThenRightPinUnlocks() {
    SecureAuthStore.setPin(context, "1234")
    val lock = Robolectric.buildActivity(LockActivity::class.java).setup().get()
    // AppTest turns biometrics off before each test, so the button stays hidden.
    assertEquals(View.INVISIBLE, lock.findViewById<View>(R.id.btn_bio).visibility)

    // 12 followed by delete leaves 1, and 999 completes the wrong PIN 1999. The error shows and
    // all dots clear, and the next digit hides the error again.
    lock.type("12")
    assertEquals(2, filledDots(lock.findViewById(R.id.pin_dots)))
    lock.findViewById<View>(R.id.btn_del).performClick()
    lock.type("999")
    assertEquals(context.getString(R.string.lock_wrong_pin), lock.text(R.id.pin_error))
    assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.pin_error).visibility)
    assertEquals(0, filledDots(lock.findViewById(R.id.pin_dots)))
    assertTrue(AppLockManager.isLocked)

    lock.type("1")
    assertEquals(View.INVISIBLE, lock.findViewById<View>(R.id.pin_error).visibility)
    lock.type("234")
    assertFalse(AppLockManager.isLocked)
    assertEquals(MainActivity::class.java.name, lock.nextStarted().component!!.className)
    assertTrue(lock.isFinishing)
  }

  @Test
  fun biometricPromptOpensByItselfWhenOn() {
    biometric(true)
    SecureAuthStore.setPin(context, "1234")
    val lock = Robolectric.buildActivity(LockActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.btn_bio).visibility)
    // The looper is idled first so the prompt opened on start is attached. It is then found by the
    // fragment tag androidx.biometric uses.
    assertNotNull(lock.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))
  }

  @Test
  fun withoutPinLockPassesStraightToMain() {
    // With no PIN set, the lock screen unlocks and forwards at once.
    val lock = Robolectric.buildActivity(LockActivity::class.java).setup().get()
    assertEquals(MainActivity::class.java.name, lock.nextStarted().component!!.className)
    assertTrue(lock.isFinishing)
    assertFalse(AppLockManager.isLocked)
  }

  @Test
  fun otherLoginClearsSessionAndForcesLogin() {
    SecureAuthStore.setPin(context, "1234")
    SessionManager.saveSession(context, "tok", "merchant")
    val lock = Robolectric.buildActivity(LockActivity::class.java).setup().get()
    lock.findViewById<View>(R.id.btn_other_login).performClick()
    assertNull(SessionManager.getToken(context))
    assertNull(SessionManager.getRole(context))
    val next = lock.nextStarted()
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    // force_login makes MainActivity load the login page rather than the role's dashboard.
    assertTrue(next.getBooleanExtra("force_login", false))
  }

  @Test
  fun lockedMainGoesToLockScreen() {
    SecureAuthStore.setPin(context, "1234")
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // A stored PIN and the lock still set, as AppTest leaves it, send MainActivity to the lock
    // screen.
    assertEquals(LockActivity::class.java.name, main.nextStarted().component!!.className)
    assertTrue(main.isFinishing)
  }

  @Test
  fun setupStoresMatchingPin() {
    val setup = Robolectric.buildActivity(SetupPinActivity::class.java).setup().get()
    // The first 2580 completes the create step and switches the subtitle to the confirm prompt.
    // The second 2580 stores the PIN and finishes with RESULT_OK.
    setup.type("2580", "s_")
    assertEquals(context.getString(R.string.setup_pin_confirm), setup.text(R.id.setup_subtitle))
    setup.type("2580", "s_")
    assertTrue(SecureAuthStore.verifyPin(context, "2580"))
    assertFalse(SecureAuthStore.verifyPin(context, "2581"))
    assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
    assertTrue(setup.isFinishing)
  }

  @Test
  fun setupMismatchStartsOver() {
    val setup = Robolectric.buildActivity(SetupPinActivity::class.java).setup().get()
    setup.type("1111", "s_")
    // 1111 and 2222 do not match, so the error shows, the subtitle returns to the create prompt
    // and nothing is stored. The next pair of entries starts from scratch.
    setup.type("2222", "s_")
    assertEquals(context.getString(R.string.setup_pin_mismatch), setup.text(R.id.setup_error))
    assertEquals(context.getString(R.string.setup_pin_create), setup.text(R.id.setup_subtitle))
    assertFalse(SecureAuthStore.hasPin(context))
    setup.type("3333", "s_")
    setup.type("3333", "s_")
    assertTrue(SecureAuthStore.verifyPin(context, "3333"))
  }

  @Test
  fun skipCancelsSetup() {
    val setup = Robolectric.buildActivity(SetupPinActivity::class.java).setup().get()
    setup.findViewById<View>(R.id.btn_skip_pin).performClick()
    assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).resultCode)
    assertTrue(setup.isFinishing)
    assertFalse(SecureAuthStore.hasPin(context))
  }
}
