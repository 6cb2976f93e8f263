package app.details

import android.widget.ImageView

/**
 * A row that is moved or removed while the sections are reordered.
 */
interface DragHandleOwner {
    val dragHandle: ImageView?

    fun getDragHandleAlignment(): RowViewType = RowViewType.UNDEFINED
}
