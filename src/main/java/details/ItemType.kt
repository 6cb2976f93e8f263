package details

import android.widget.ImageView

/**
 * A field row of the personal-data editor: it has a drag handle and can be dragged and swiped
 * while the editor is being configured.
 */
interface ItemType {
    val dragHandle: ImageView
}
