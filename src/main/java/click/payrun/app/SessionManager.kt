/*
 * Keeps the login token and role in plain private preferences and copies the token into the
 * WebView cookie store as access_token for the configured API base URL. saveSession writes both
 * values and then sets the cookie, and restoreCookie can set it again later from the stored token.
 * dashboardPath maps a role to a start path. clearSession removes the token, the role and every
 * WebView cookie, but leaves the pin-offered flag in place.
 */
package click.payrun.app

import android.content.Context
import android.webkit.CookieManager

object SessionManager {
    private const val PREFS = "payrun_prefs"
    private const val KEY_TOKEN = "auth_token"
    const val KEY_USER_ROLE = "user_role"
    const val KEY_PIN_OFFERED = "pin_setup_offered"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun getRole(context: Context): String? = prefs(context).getString(KEY_USER_ROLE, null)

    /**
     * A session counts only when both the token and the role are non-blank.
     */
    fun hasSession(context: Context): Boolean =
        !getToken(context).isNullOrBlank() && !getRole(context).isNullOrBlank()

    fun saveSession(context: Context, token: String, role: String) {
        val cleanToken = token.trim()
        val cleanRole = role.trim()
        // Values that are blank after trimming leave the stored session and the cookie untouched;
        // for example, role "  " does nothing.
        if (cleanToken.isEmpty() || cleanRole.isEmpty()) return
        prefs(context).edit()
            .putString(KEY_TOKEN, cleanToken)
            .putString(KEY_USER_ROLE, cleanRole)
            .apply()
        restoreCookie(context, cleanToken)
    }

    /**
     * The default argument reads the stored token at call time. The cookie is given a one-day
     * Max-Age (86400 s), and flush writes it to persistent storage.
     */
    fun restoreCookie(context: Context, token: String? = getToken(context)) {
        if (token.isNullOrBlank()) return
        val baseUrl = context.getString(R.string.api_base_url).trimEnd('/')
        val cookie = "access_token=$token; Path=/; Max-Age=86400; Secure; SameSite=Lax"
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setCookie(baseUrl, cookie)
        cm.flush()
    }

    /**
     * Matching is exact and case-sensitive, so an unknown role or a null role leads to /login.
     */
    fun dashboardPath(role: String?): String = when (role) {
        "superadmin" -> "/admin"
        "provider" -> "/provider"
        "merchant" -> "/merchant"
        "operator" -> "/operator"
        "user" -> "/user"
        else -> "/login"
    }

    fun clearSession(context: Context) {
        prefs(context).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ROLE)
            .apply()
        val cm = CookieManager.getInstance()
        // Removes every WebView cookie, not only access_token.
        cm.removeAllCookies(null)
        cm.flush()
    }

    fun wasPinOffered(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PIN_OFFERED, false)

    fun markPinOffered(context: Context) {
        prefs(context).edit().putBoolean(KEY_PIN_OFFERED, true).apply()
    }
}
