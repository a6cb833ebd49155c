/*
 * Tests MainActivity and the bridge it installs, with the mock backend answering for the site.
 * Each test opens the activity through an ActivityController and gets PayrunJsBridge from the
 * WebView shadow under BRIDGE_NAME. It calls a bridge method as the page would. It then checks the
 * loaded URL, started intents, toasts, recorded requests or the JavaScript evaluated in the
 * WebView. A small provider under the contacts authority answers the contact query with one fixed
 * row.
 */
package click.payrun.app

import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
  /**
   * Kept so a test can deliver newIntent to the activity it opened.
   */
  private lateinit var controller: ActivityController<MainActivity>

  private fun open(intent: Intent = Intent(context, MainActivity::class.java)): MainActivity {
    controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    return controller.get()
  }

  private val MainActivity.webView get() = findViewById<WebView>(R.id.webview)

  private fun MainActivity.loadedUrl() = shadowOf(webView).lastLoadedUrl

  private fun MainActivity.bridge() = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as PayrunJsBridge

  private fun startedChooserTarget(): Intent {
    // Reads the next started chooser from the application shadow and returns the intent it wraps
    // in EXTRA_INTENT.
    val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
  }

  private fun awaitToast(text: String) = waitFor("toast $text") { ShadowToast.showedToast(text) }

  @Test
  fun startUrlFollowsSessionRoleAndRestoresCookie() {
    // With no session the start URL is the login page. With a merchant session it is /merchant,
    // and opening restores the access_token=tok cookie.
    assertEquals("http://localhost:8080/login", open().loadedUrl())
    SessionManager.saveSession(context, "tok", "merchant")
    // Cookies are cleared first, so the check below passes only if opening the activity restores
    // the cookie.
    CookieManager.getInstance().removeAllCookies(null)
    assertEquals("http://localhost:8080/merchant", open().loadedUrl())
    assertTrue(CookieManager.getInstance().getCookie("https://localhost:8080")!!.contains("access_token=tok"))
  }

  @Test
  fun forceLoginAndOpenPathThroughNewIntent() {
    SessionManager.saveSession(context, "tok", "merchant")
    // force_login wins over the saved merchant session. A later newIntent with open_path reloads
    // the same activity on that path.
    val main = open(Intent(context, MainActivity::class.java).putExtra("force_login", true))
    assertEquals("http://localhost:8080/login", main.loadedUrl())
    controller.newIntent(Intent(context, MainActivity::class.java).putExtra("open_path", "/merchant/orders/7"))
    assertEquals("http://localhost:8080/merchant/orders/7", main.loadedUrl())
  }

  @Test
  fun webLoginSavesSessionStartsPollingAndOffersPinOnce() {
    val main = open()
    main.bridge().saveAuthSession("tok", "merchant")
    assertEquals("tok", SessionManager.getToken(context))
    assertEquals("merchant", SessionManager.getRole(context))
    assertTrue(work(NotificationPollWorker::class.java.name).isNotEmpty())
    assertEquals(SetupPinActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    // saveAuthToken keeps the stored role. The PIN offer is not repeated because the first login
    // marked it.
    main.bridge().saveAuthToken("tok2")
    assertEquals("merchant", SessionManager.getRole(context))
    assertNull(shadowOf(main).nextStartedActivity)
  }

  @Test
  fun receiptFetchedWithTokenSavedAndOpened() {
    SessionManager.saveSession(context, "tok", "merchant")
    routes["/user/receipt/42"] = MockResponse().setHeader("Content-Type", "application/pdf")
      .setBody(Buffer().write(ByteArray(300) { 'x'.code.toByte() }))
    val main = open()
    main.bridge().downloadReceipt("/user/receipt/42")
    main.bridge().downloadReceipt("/user/receipt/42")
    awaitToast("Загрузка уже выполняется")
    awaitToast("Чек PAYRUN готов")
    assertEquals("Bearer tok", requestsTo("/user/receipt/42").single().getHeader("Authorization"))
    // The file is saved as payrun-<receipt id>.pdf in the app's external files directory and
    // opened through a chooser with ACTION_VIEW.
    assertEquals(300L, File(main.getExternalFilesDir(null), "payrun-42.pdf").length())
    val view = startedChooserTarget()
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("application/pdf", view.type)
  }

  @Test
  fun receiptLinkErrorsGiveTheirMessages() {
    SessionManager.saveSession(context, "tok", "merchant")
    // An HTML answer to a receipt request is taken as an expired session and a 404 as a missing
    // receipt, and each gets its own toast.
    routes["/user/receipt/9"] = MockResponse().setHeader("Content-Type", "text/html").setBody("<html>login</html>")
    val main = open()
    // A hand-built request for a receipt link, passed to the WebView's client as a tapped link
    // would be.
    val link = object : WebResourceRequest {
      override fun getUrl() = Uri.parse("http://localhost:8080/user/receipt/404")
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = true
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    }
    // true means the client took the link away from the WebView.
    assertTrue(shadowOf(main.webView).webViewClient.shouldOverrideUrlLoading(main.webView, link))
    awaitToast("Чек не найден")
    // A path without a leading slash is accepted too.
    main.bridge().downloadReceipt("user/receipt/9")
    awaitToast("Сессия истекла — войдите снова")
  }

  @Test
  fun downloadApkEnqueuesTheApk() {
    open().bridge().downloadApk()
    val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
    assertEquals(1, manager.requestCount)
    assertEquals("http://localhost:8080/download/payrun.apk", shadowOf(manager.getRequest(0)).uri.toString())
  }

  class Contacts : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
      MatrixCursor(projection).apply { addRow(arrayOf("Анна \"А\"", "+7 900 000-00-01")) }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  }

  @Test
  fun pickedContactReachesThePage() {
    // Registered under com.android.contacts so that the data uri in the picker result resolves to
    // this provider.
    Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
    val main = open()
    main.bridge().pickContact()
    val picker = shadowOf(main).nextStartedActivityForResult
    assertEquals(Intent.ACTION_PICK, picker.intent.action)
    shadowOf(main).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
      Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
    // In the expected script each quote in the name arrives as \" inside the string literal, as
    // JSONObject.quote escapes it.
    assertEquals("window.onContactPicked && window.onContactPicked(\"Анна \\\"А\\\"\", \"+7 900 000-00-01\")",
      shadowOf(main.webView).lastEvaluatedJavascript)
  }

  @Test
  fun shareTextAndContactOpenShareSheets() {
    val bridge = open().bridge()
    // A title padded with spaces is not blank, so it is used for the chooser. EXTRA_TEXT carries
    // the text unchanged.
    bridge.shareText("Счёт 15", " Поделиться ")
    val text = startedChooserTarget()
    assertEquals(Intent.ACTION_SEND, text.action)
    assertEquals("Счёт 15", text.getStringExtra(Intent.EXTRA_TEXT))
    // The blank email is dropped, leaving the name and phone on two lines.
    bridge.shareContact("Анна", "+7900", "")
    assertEquals("Анна\n+7900", startedChooserTarget().getStringExtra(Intent.EXTRA_TEXT))
  }
}
