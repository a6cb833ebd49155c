/*
 * Opens the system share sheet for plain text. shareContact joins the non-blank name, phone and
 * email one per line, then shares the result through shareText with the name as title.
 */
package click.payrun.app

import android.app.Activity
import android.content.Context
import android.content.Intent

object ContactHelper {
  fun shareText(context: Context, text: String, title: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
      type = "text/plain"
      putExtra(Intent.EXTRA_TEXT, text)
    }
    // A blank title becomes null, so the chooser shows its default heading.
    val chooser = Intent.createChooser(send, title.ifBlank { null })
    // Outside an Activity there is no task to start the chooser in.
    if (context !is Activity) {
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(chooser)
  }

  fun shareContact(context: Context, name: String, phone: String, email: String) {
    val text = listOf(name, phone, email).filter { it.isNotBlank() }.joinToString("\n")
    shareText(context, text, name)
  }
}
