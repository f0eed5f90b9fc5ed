/*
 * The Builder collects the address, attachment flag, layout and premium flag, and create hands
 * them to the private constructor. show inflates the layout and opens an AlertDialog whose send
 * button reads the message field and passes it to sendEmail. sendEmail builds the subject and body
 * and opens a chooser over apps that take a mailto intent.
 */
package feedback

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import com.syvano.hypervpn.R

/**
 * The feedback form: the user writes a message, and send opens the e-mail app with it addressed to
 * the feedback address; the subject says whether the user is premium, and with attachments enabled
 * the device and app details are added to the message.
 */
class FeedbackDialog private constructor(
    private val activity: Activity,
    private val email: String,
    private val attachments: Boolean,
    @LayoutRes private val layoutRes: Int,
    private val premium: Boolean
) {
    fun show() {
        val view = LayoutInflater.from(activity).inflate(layoutRes, null, false)
        // If the layout has no feedbackMessage view, the safe calls below turn the message into an
        // empty string.
        val messageView = view.findViewById<EditText>(R.id.feedbackMessage)
        AlertDialog.Builder(activity)
            .setView(view)
            .setPositiveButton(R.string.feedback_send) { _, _ -> sendEmail(messageView?.text?.toString().orEmpty()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun sendEmail(message: String) {
        val subject = activity.getString(if (premium) R.string.feedback_subject_premium else R.string.feedback_subject)
        val body = StringBuilder(message)
        if (attachments) {
            // The version name is read from the app's own package info.
            val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
            // The details follow the message after one blank line as maker and model, the Android
            // release and the app version on one line.
            body.append("\n\n").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append(", app ").append(version)
        }
        // ACTION_SENDTO with a bare mailto: URI limits handlers to e-mail apps; the address
        // travels in EXTRA_EMAIL as a one-element array.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body.toString())
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.feedback_send)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.feedback_no_email_app, Toast.LENGTH_SHORT).show()
        }
    }

    class Builder(private val activity: Activity) {
        /**
         * Without setEmail the intent carries an empty address.
         */
        private var email = ""
        private var attachments = false
        private var layoutRes = R.layout.dialog_feedback
        private var premium = false

        fun setEmail(email: String) = apply { this.email = email }

        fun enableAttachments() = apply { attachments = true }

        fun setLayout(@LayoutRes layoutRes: Int) = apply { this.layoutRes = layoutRes }

        fun setPremium(premium: Boolean) = apply { this.premium = premium }

        fun create() = FeedbackDialog(activity, email, attachments, layoutRes, premium)
    }
}
