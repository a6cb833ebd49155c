package click.payrun.app

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Drives a four-digit PIN pad: the digit buttons fill the dots in dotsView one by one, and the
 * fourth digit hands the PIN to onPinComplete.
 */
class PinPadController(
  private val dotsView: LinearLayout,
  buttons: Map<Int, Button>,
  delButton: Button,
  bioButton: Button?,
  private val onPinComplete: (String) -> Unit,
  private val onBiometric: () -> Unit = {},
) {
  private val entered = StringBuilder()
  private var errorView: TextView? = null

  init {
    buttons.values.forEach { button ->
      button.setOnClickListener { onDigit(button.text.toString()) }
    }
    delButton.setOnClickListener {
      if (entered.isNotEmpty()) {
        entered.deleteCharAt(entered.length - 1)
        updateDots()
      }
    }
    bioButton?.setOnClickListener { onBiometric() }
  }

  private fun onDigit(digit: String) {
    if (entered.length >= PIN_LENGTH) return
    errorView?.visibility = View.INVISIBLE
    errorView = null
    entered.append(digit)
    updateDots()
    if (entered.length == PIN_LENGTH) {
      onPinComplete(entered.toString())
    }
  }

  fun clear() {
    entered.setLength(0)
    updateDots()
  }

  /** Shows the message in view and clears the entry; the next digit hides the message. */
  fun showError(view: TextView, message: String) {
    view.text = message
    view.visibility = View.VISIBLE
    errorView = view
    clear()
  }

  private fun updateDots() {
    for (i in 0 until dotsView.childCount) {
      dotsView.getChildAt(i).setBackgroundResource(
        if (i < entered.length) R.drawable.pin_dot_filled else R.drawable.pin_dot_empty,
      )
    }
  }

  companion object {
    const val PIN_LENGTH = 4
  }
}
