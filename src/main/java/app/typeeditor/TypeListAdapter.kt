/*
 * Shows each type string as a row in a RecyclerView. Every row view carries its string as its tag,
 * so the single click listener, attached once per view holder, can tell which type was tapped.
 */
package app.typeeditor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies4forandroidfree.R

class TypeListAdapter(private val types: ArrayList<String>, private val typeOnClickListener: View.OnClickListener) :
    RecyclerView.Adapter<TypeListAdapter.TypeViewHolder>() {

    class TypeViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val titleView = view.findViewById<TextView>(R.id.title)
    }

    override fun onBindViewHolder(holder: TypeViewHolder, position: Int) {
        val type = types.get(position)
        // The tag is reset on every bind, so a recycled row reports its current type and not an
        // earlier one.
        holder.view.tag = type
        holder.titleView.text = type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.movie_and_series_type_editor_list_item, parent, false)
        val viewHolder = TypeViewHolder(view)
        // The listener is attached once when the holder is created, not on every bind, because it
        // reads the type from the tag at click time.
        viewHolder.view.setOnClickListener(typeOnClickListener)
        return viewHolder
    }

    override fun getItemCount(): Int {
        return types.size
    }
}
