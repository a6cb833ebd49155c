/*
 * Downloads a receipt on one background thread into the app's external files directory and opens
 * it through a FileProvider URI. downloadAndOpen resolves the path against api_base_url and blocks
 * overlapping runs with an AtomicBoolean. It then runs download on the executor and posts the
 * outcome to the main thread, where the flag is cleared and either openPdf runs or an error toast
 * appears. download attaches WebView cookies and, only for URLs on the API origin, the session
 * bearer token.
 */
package click.payrun.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** Скачивание PDF-чеков через FileProvider и открытие в системном просмотрщике. */
object ReceiptHelper {

    /**
     * Connecting may take up to 20 s and each read up to 60 s, and redirects are followed.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * There is a single worker thread, and together with isRunning at most one download is active.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This is set at the start of downloadAndOpen and cleared only on the main thread after
     * success or failure.
     */
    private val isRunning = AtomicBoolean(false)

    /**
     * The check is case-insensitive, but ".pdf" must end the string: "a.PDF" matches, while
     * "a.pdf?x=1" matches only if it contains "/user/receipt/".
     */
    fun isReceiptUrl(url: String): Boolean {
        val lower = url.lowercase()
        return lower.contains("/user/receipt/") || lower.endsWith(".pdf")
    }

    /**
     * Absolute http(s) URLs pass through unchanged. "receipt/7" and "/receipt/7" both become the
     * base without its trailing slash plus "/receipt/7".
     */
    fun resolveUrl(context: Context, pathOrUrl: String): String {
        val trimmed = pathOrUrl.trim()
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed
        }
        val base = context.getString(R.string.api_base_url).trimEnd('/')
        val path = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        return "$base$path"
    }

    /** Скачать чек и открыть системное приложение просмотра PDF. */
    fun downloadAndOpen(activity: Activity, pathOrUrl: String) {
        // While a download runs, a second call only shows a toast and is not queued.
        if (!isRunning.compareAndSet(false, true)) {
            toast(activity, "Загрузка уже выполняется")
            return
        }
        val url = resolveUrl(activity, pathOrUrl)
        toast(activity, "Загрузка чека PDF…")
        executor.execute {
            try {
                // The last path segment becomes the name: "…/receipt/12?x=1" gives "12_x_1", then
                // "payrun-12_x_1.pdf". A trailing slash gives "payrun-receipt.pdf".
                val safeName = url.substringAfterLast('/').ifBlank { "receipt" }
                    .replace(Regex("[^A-Za-z0-9._-]"), "_")
                val fileName = if (safeName.endsWith(".pdf", ignoreCase = true)) {
                    safeName
                } else {
                    "payrun-$safeName.pdf"
                }
                // A later download with the same name overwrites this file.
                val file = File(activity.getExternalFilesDir(null), fileName)
                download(activity, url, file)
                mainHandler.post {
                    isRunning.set(false)
                    openPdf(activity, file)
                }
            } catch (e: Exception) {
                mainHandler.post {
                    isRunning.set(false)
                    // Errors are classified by message text: download throws "HTTP <code>", so 401
                    // and 403, and HTML replies reported as 401, show the session-expired text.
                    val msg = when {
                        e.message?.contains("401") == true ||
                        e.message?.contains("403") == true ->
                            "Сессия истекла — войдите снова"
                        e.message?.contains("404") == true -> "Чек не найден"
                        else -> "Не удалось загрузить чек"
                    }
                    toast(activity, msg)
                }
            }
        }
    }

    private fun download(context: Context, url: String, target: File) {
        val base = context.getString(R.string.api_base_url).trimEnd('/')
        val requestBuilder = Request.Builder()
            .url(url)
            .get()

        val apiRequest = isApiUrl(url, base)
        val cookieManager = CookieManager.getInstance()
        // For API URLs the cookies come from the first non-null lookup among the exact URL, the
        // base, and the base with a trailing slash.
        val cookies = if (apiRequest) {
            cookieManager.getCookie(url)
                ?: cookieManager.getCookie(base)
                ?: cookieManager.getCookie("$base/")
        } else {
            cookieManager.getCookie(url)
        }
        if (!cookies.isNullOrBlank()) {
            requestBuilder.addHeader("Cookie", cookies)
        }
        // The bearer token goes only to the same scheme, host and port as api_base_url, so other
        // hosts never receive it.
        if (apiRequest) {
            SessionManager.getToken(context)?.let { token ->
                requestBuilder.addHeader("Authorization", "Bearer $token")
            }
        }

        client.newCall(requestBuilder.build()).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                throw IllegalStateException("HTTP ${response.code}")
            }
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}")
            }
            val body = response.body ?: throw IllegalStateException("Пустой ответ")
            val contentType = response.header("Content-Type").orEmpty().lowercase()
            // An HTML reply is reported as HTTP 401, which downloadAndOpen turns into the
            // session-expired message.
            if (contentType.contains("text/html")) {
                throw IllegalStateException("HTTP 401")
            }
            FileOutputStream(target).use { out ->
                body.byteStream().use { input -> input.copyTo(out) }
            }
            // A body shorter than 100 bytes is rejected after it is written.
            if (target.length() < 100L) {
                throw IllegalStateException("Повреждённый файл")
            }
        }
    }

    private fun isApiUrl(url: String, base: String): Boolean {
        val target = url.toHttpUrlOrNull() ?: return false
        val api = base.toHttpUrlOrNull() ?: return false
        return target.scheme == api.scheme &&
            target.host.equals(api.host, ignoreCase = true) &&
            target.port == api.port
    }

    private fun openPdf(context: Context, file: File) {
        // The authority must match a provider declared as packageName + ".fileprovider" whose
        // paths cover the external files directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // This falls back from a view chooser to a send chooser, and then to a toast saying the
        // file stays in the app.
        try {
            context.startActivity(Intent.createChooser(viewIntent, "Открыть чек PAYRUN"))
            toast(context, "Чек PAYRUN готов")
        } catch (e: android.content.ActivityNotFoundException) {
            // Нет просмотрщика PDF — предлагаем поделиться файлом через другие приложения
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(Intent.createChooser(shareIntent, "Сохранить чек PDF"))
                toast(context, "Выберите приложение для сохранения PDF")
            } catch (e2: android.content.ActivityNotFoundException) {
                toast(context, "Чек сохранён в приложении PAYRUN")
            }
        }
    }

    /**
     * Posting to the main looper lets this be called from the executor thread, and the application
     * context is used for the toast instead of the activity.
     */
    private fun toast(context: Context, message: String) {
        mainHandler.post {
            Toast.makeText(context.applicationContext, message, Toast.LENGTH_LONG).show()
        }
    }
}
