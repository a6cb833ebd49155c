/*
 * Exposes methods to JavaScript in the app's WebView. Each method stores session or device data,
 * starts background work, or forwards to MainActivity or ContactHelper. Calls that need the
 * activity use a safe cast, so with any other Context they do nothing. WebView invokes these
 * methods on its own background thread, not the main thread.
 */
package click.payrun.app

import android.content.Context
import android.webkit.JavascriptInterface
import java.util.UUID

class PayrunJsBridge(private val context: Context) {

    @JavascriptInterface
    fun saveAuthToken(token: String) {
        // A blank token returns silently without touching the stored session.
        if (token.isBlank()) return
        // Keeps the role already stored and uses "merchant" only when none exists, since this
        // entry point receives no role.
        val role = SessionManager.getRole(context) ?: "merchant"
        SessionManager.saveSession(context, token.trim(), role)
        (context as? MainActivity)?.onWebLoginSuccess()
    }

    @JavascriptInterface
    fun saveAuthSession(token: String, role: String) {
        if (token.isBlank() || role.isBlank()) return
        SessionManager.saveSession(context, token.trim(), role.trim())
        (context as? MainActivity)?.onWebLoginSuccess()
    }

    @JavascriptInterface
    fun startNotifications(deviceId: String) {
        val prefs = context.getSharedPreferences(NotificationPollWorker.PREFS_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getString(NotificationPollWorker.KEY_DEVICE_ID, null)
        // The page-supplied id wins, then the stored id, then a new random UUID. The result is
        // written back, so later calls without an id reuse it.
        val resolved = when {
            deviceId.isNotBlank() -> deviceId
            stored != null -> stored
            else -> UUID.randomUUID().toString()
        }
        // Storing the current version code here means PayrunApp's next start sees an equal code
        // and takes its else branch.
        prefs.edit()
            .putString(NotificationPollWorker.KEY_DEVICE_ID, resolved)
            .putInt(NotificationPollWorker.KEY_INSTALLED_VERSION_CODE, AppVersionHelper.currentVersionCode(context))
            .apply()
        NotificationScheduler.ensureRunning(context)
        PresenceUpdateWorker.ensureRunning(context)
        UpdateCheckHelper.check(context)
    }

    @JavascriptInterface
    fun requestLocationPermission() {
        PresenceUpdateWorker.ensureRunning(context)
    }

    @JavascriptInterface
    fun getAppVersionCode(): Int = AppVersionHelper.currentVersionCode(context)

    @JavascriptInterface
    fun getAppVersionName(): String = AppVersionHelper.currentVersionName(context)

    @JavascriptInterface
    fun downloadApk() {
        (context as? MainActivity)?.startApkDownload(null)
    }

    @JavascriptInterface
    fun isAndroidApp(): Boolean = true

    @JavascriptInterface
    fun downloadReceipt(path: String) {
        (context as? MainActivity)?.downloadReceipt(path)
    }

    @JavascriptInterface
    fun pickContact() {
        (context as? MainActivity)?.pickContact()
    }

    @JavascriptInterface
    fun shareText(text: String, title: String?) {
        // A null title becomes an empty string, and whitespace is trimmed.
        ContactHelper.shareText(context, text, title?.trim().orEmpty())
    }

    @JavascriptInterface
    fun shareContact(name: String, phone: String, email: String) {
        ContactHelper.shareContact(context, name, phone, email)
    }
}
