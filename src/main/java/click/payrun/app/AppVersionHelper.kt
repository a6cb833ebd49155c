package click.payrun.app

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

/** The installed version, as the manifest's versionCode and versionName give it. */
object AppVersionHelper {
  fun currentVersionCode(context: Context): Int =
    PackageInfoCompat.getLongVersionCode(packageInfo(context)).toInt()

  fun currentVersionName(context: Context): String = packageInfo(context).versionName.orEmpty()

  private fun packageInfo(context: Context) =
    context.packageManager.getPackageInfo(context.packageName, 0)
}
