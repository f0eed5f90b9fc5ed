package listeners

import android.view.View

/**
 * Told the clicked row's view, its item and its position.
 */
interface OnItemClickListener<T> {
    fun onItemClick(view: View?, data: T, position: Int)
}
