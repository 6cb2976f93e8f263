/*
 * Shows plain category names for the user to pick one. Every row shares one click listener,
 * attached when the holder is created. onBindViewHolder stores each row's name in its tag, which
 * is how the listener tells which category was tapped.
 */
package app.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies4forandroidfree.R

class CategoryListAdapter(private val categories: ArrayList<String>, private val categoryOnClickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.add_category_list_item, parent, false)
        val viewHolder = CategoryListViewHolder(view)
        // Set once per holder, not per bind, because the tag set in onBindViewHolder identifies
        // the item.
        viewHolder.rootView.setOnClickListener(categoryOnClickListener)
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val categoryHolder = holder as CategoryListViewHolder
        val title = categories[position]

        // The click handler reads this tag as the chosen category name.
        categoryHolder.rootView.tag = title
        categoryHolder.titleView.text = title
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    class CategoryListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView: View = view
        val titleView = view.findViewById<TextView>(R.id.title)
    }
}
