/*
 * Hosts the web app. onCreate first sends the user to LockActivity while a PIN is set and the
 * process is still locked. Otherwise it loads a start URL built from the intent extras and the
 * stored session, and onNewIntent rebuilds and reloads that URL. The WebView client sends receipt
 * links to ReceiptHelper, and the progress bar is shown while a page loads. The public methods
 * cover login follow-up, receipt and APK downloads and contact picking. A picked contact comes
 * back through contactPicker and is handed to the page's onContactPicked function.
 */
package click.payrun.app

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

/** The web app screen: a WebView that the page's PayrunJsBridge calls back into. */
class MainActivity : AppCompatActivity() {
  private lateinit var webView: WebView
  private lateinit var progress: ProgressBar

  /**
   * Registered as a field initializer, before the activity starts, which registerForActivityResult
   * requires. A cancelled pick carries no data uri and ends here silently. Otherwise only the
   * first row's name and number are read.
   */
  private val contactPicker =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      val uri = result.data?.data ?: return@registerForActivityResult
      val columns = arrayOf(
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
      )
      contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
          // JSONObject.quote turns each value into a double-quoted string literal with quotes and
          // backslashes escaped, so a name such as Ann "A" becomes "Ann \"A\"" and cannot break
          // the script. A null column becomes an empty string.
          val name = JSONObject.quote(cursor.getString(0).orEmpty())
          val phone = JSONObject.quote(cursor.getString(1).orEmpty())
          // The window.X && guard makes the call a no-op when the page does not define the
          // callback.
          webView.evaluateJavascript(
            "window.$CONTACT_CALLBACK && window.$CONTACT_CALLBACK($name, $phone)",
            null,
          )
        }
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Also covers a notification that opens this screen directly.
    if (SecureAuthStore.hasPin(this) && AppLockManager.isLocked) {
      // finish() keeps this screen out of the back stack, and the return skips setContentView, so
      // webView is never set up on this path.
      startActivity(Intent(this, LockActivity::class.java))
      finish()
      return
    }

    setContentView(R.layout.activity_main)
    progress = findViewById(R.id.progress)
    webView = findViewById(R.id.webview)
    webView.settings.javaScriptEnabled = true
    // The interface is added before the first loadUrl, so the page finds it under BRIDGE_NAME from
    // its first load.
    webView.addJavascriptInterface(PayrunJsBridge(this), BRIDGE_NAME)
    webView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // Returning false lets the WebView load every other URL itself. For receipt URLs, true
        // cancels the navigation and downloadReceipt fetches the file instead.
        if (!ReceiptHelper.isReceiptUrl(url)) return false
        downloadReceipt(url)
        return true
      }

      override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        progress.visibility = View.VISIBLE
      }

      override fun onPageFinished(view: WebView, url: String?) {
        progress.visibility = View.GONE
      }
    }

    requestNotificationPermission()
    webView.loadUrl(startUrl(intent))
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later getIntent calls return the new intent. The reload below then follows
    // its extras.
    setIntent(intent)
    webView.loadUrl(startUrl(intent))
  }

  private fun startUrl(intent: Intent): String {
    // Trailing slashes are trimmed so that appending a path beginning with / yields exactly one
    // slash.
    val appUrl = getString(R.string.app_url).trimEnd('/')
    val openPath = intent.getStringExtra("open_path")
    // Runs before every load, from onCreate and onNewIntent alike.
    SessionManager.restoreCookie(this)
    return when {
      intent.getBooleanExtra("force_login", false) -> appUrl + SessionManager.dashboardPath(null)
      !openPath.isNullOrBlank() -> appUrl + (if (openPath.startsWith("/")) openPath else "/$openPath")
      else -> appUrl + SessionManager.dashboardPath(SessionManager.getRole(this))
    }
  }

  /** Called by the bridge from its own thread. */
  fun onWebLoginSuccess() = runOnUiThread {
    NotificationScheduler.ensureRunning(this)
    // The offer is marked before SetupPinActivity starts. A later login therefore does not offer
    // it again, even when the user skipped setup.
    if (!SessionManager.wasPinOffered(this) && !SecureAuthStore.hasPin(this)) {
      SessionManager.markPinOffered(this)
      startActivity(Intent(this, SetupPinActivity::class.java))
    }
  }

  fun downloadReceipt(path: String) {
    ReceiptHelper.downloadAndOpen(this, path)
  }

  /** A null url downloads the current APK from the backend. */
  fun startApkDownload(url: String?) {
    val target = url ?: (getString(R.string.api_base_url).trimEnd('/') + "/download/payrun.apk")
    val request = DownloadManager.Request(Uri.parse(target))
      .setMimeType("application/vnd.android.package-archive")
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    // DownloadManager runs the download outside this process and shows a notification when it
    // completes. The returned id is not kept.
    getSystemService(DownloadManager::class.java).enqueue(request)
  }

  fun pickContact() = runOnUiThread {
    // launch must run on the main thread, and the bridge calls in from its own thread.
    contactPicker.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
  }

  /** Polled notifications can't show on API 33 and later without this permission. */
  private fun requestNotificationPermission() {
    // Below API 33 this permission is not requested at runtime, so there is nothing to ask.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val permission = Manifest.permission.POST_NOTIFICATIONS
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      // No result handler is defined here; REQUEST_NOTIFICATIONS only tags the request.
      ActivityCompat.requestPermissions(this, arrayOf(permission), REQUEST_NOTIFICATIONS)
    }
  }

  companion object {
    /** The name under which the page finds PayrunJsBridge. */
    const val BRIDGE_NAME = "Android"
    /** The page's function that receives a picked contact's name and phone. */
    const val CONTACT_CALLBACK = "onContactPicked"
    private const val REQUEST_NOTIFICATIONS = 1
  }
}
