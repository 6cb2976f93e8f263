/*
 * Feeds an editable category list to a RecyclerView: one row per category with a delete button,
 * followed by a single trailing row for adding a category. Positions 0 to size-1 map to categories
 * and the last position is the add row. For example, three categories give an item count of 4,
 * with the add row at position 3. The two listeners are shared by all rows, so each category row
 * carries its name in view tags for the listener to read.
 */
package app.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies4forandroidfree.R

class CategoriesEditorAdapter(val categories: ArrayList<String>, private val addNewCategoryOnClickListener: View.OnClickListener, private val itemDeleteOnClickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Ordinals serve as the integer view types passed between getItemViewType and
     * onCreateViewHolder.
     */
    enum class ViewType { AddCategory, Category }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates subclasses of this base holder.
        val baseHolder = holder as CategoryEditorBaseViewHolder
        // the add category button has no data
        if (baseHolder is CategoryEditorBaseViewHolder.CategoryEditorViewHolder) {
            val category = categories[position]
            // Both the row and its delete button are tagged, so the shared delete listener can
            // read the category from the clicked view.
            baseHolder.rootView.tag = category
            baseHolder.deleteButton.tag = category
            baseHolder.titleView.text = category
        }
    }

    override public fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: CategoryEditorBaseViewHolder
        if (viewType == ViewType.AddCategory.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.categories_editor_add_category_list_item, parent, false)
            holder = CategoryEditorBaseViewHolder.AddCategoryViewHolder(view, addNewCategoryOnClickListener)
        } else if (viewType == ViewType.Category.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.categories_editor_category_list_item, parent, false)
            holder = CategoryEditorBaseViewHolder.CategoryEditorViewHolder(view, itemDeleteOnClickListener)
        } else {
            TODO("Not implemented for " + viewType)
        }

        return holder
    }

    override fun getItemCount(): Int {
        // extra position for the add button
        return categories.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Compares against itemCount, which already includes the extra row, so the last position
        // is always the add row.
        return if (position == itemCount - 1) ViewType.AddCategory.ordinal else ViewType.Category.ordinal
    }

    /**
     * Sealed, so the type check in onBindViewHolder only has these two cases.
     */
    sealed class CategoryEditorBaseViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        class CategoryEditorViewHolder(view: View, deleteOnClickListener: View.OnClickListener) : CategoryEditorBaseViewHolder(view) {
            val titleView = view.findViewById<TextView>(R.id.title)
            val deleteButton = view.findViewById<RelativeLayout>(R.id.delete_button)

            init {
                // Attached once when the holder is created; rebinding changes only the tag the
                // listener reads.
                deleteButton.setOnClickListener(deleteOnClickListener)
            }
        }

        class AddCategoryViewHolder(view: View, onClickListener: View.OnClickListener) : CategoryEditorBaseViewHolder(view) {
            private val titleView = view.findViewById<TextView>(R.id.title)

            init {
                // The whole row acts as the add button.
                view.setOnClickListener(onClickListener)
            }
        }
    }
}
