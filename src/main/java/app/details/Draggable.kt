package app.details

import android.widget.ImageView

/**
 * A field row that is moved or removed while the fields are reordered.
 */
interface Draggable {
    val dragHandle: ImageView
}
