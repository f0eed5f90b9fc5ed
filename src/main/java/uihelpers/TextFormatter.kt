package uihelpers

import android.content.Context
import androidx.emoji2.text.EmojiCompat

/**
 * Puts the emoji of a text through EmojiCompat, which the application starts; the text is
 * returned as it is while EmojiCompat has not loaded.
 */
object TextFormatter {
    @JvmStatic
    fun format(context: Context, text: CharSequence): CharSequence {
        return try {
            val emoji = EmojiCompat.get()
            if (emoji.loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) emoji.process(text) ?: text else text
        } catch (e: IllegalStateException) {
            text
        }
    }
}
