package click.payrun.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app under Robolectric as a device's host would, with the backend stub
 * listening on api_base_url. Not part of the test run; start it with `mvn -q test -Dtest=Launch`.
 * Robolectric creates the application that the manifest names; this opens the launcher activity
 * that the manifest names, follows each activity it opens, and prints every screen.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    println("Application: ${app.javaClass.name}")
    var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
    while (intent?.component?.packageName == app.packageName) {
      val type = Class.forName(intent!!.component!!.className).asSubclass(Activity::class.java)
      val activity = Robolectric.buildActivity(type, intent).setup().get()
      shadowOf(Looper.getMainLooper()).idle()
      println("== ${type.simpleName}" + if (activity.isFinishing) " (finished, passed on)" else "")
      printTexts(activity.window.decorView)
      (activity.findViewById<View>(R.id.webview) as WebView?)?.let {
        println("WebView: ${shadowOf(it).lastLoadedUrl}")
      }
      intent = shadowOf(activity).nextStartedActivity
    }
  }

  private fun printTexts(view: View) {
    if (view.visibility != View.VISIBLE) return
    if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
    if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
  }
}
