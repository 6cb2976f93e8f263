/*
 * Shows every StatisticsCharts.StatisticType as one tappable row, in enum declaration order.
 * onCreateViewHolder inflates a row and hands it the shared click listener. onBindViewHolder
 * writes the localized title and puts the enum value in the row view's tag, where the listener can
 * read which statistic was tapped.
 */
package statistics

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class StatisticsAdapter(private val fragmentWeakRef: WeakReference<StatisticsFragment>,
                        private val itemOnClickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class StatisticsViewHolder(view: View, itemOnClickListener: View.OnClickListener) : RecyclerView.ViewHolder(view) {

        val titleView: TextView

        init {
            titleView = view.findViewById(R.id.title)
            view.setOnClickListener(itemOnClickListener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position indexes values() directly, which holds because getItemCount returns
        // values().size.
        val item = StatisticsCharts.StatisticType.values()[position]
        val titleView = (holder as StatisticsViewHolder).titleView

        if (item.titleValue1 == 0 && item.titleValue2 == 0) {
            // If the fragment has been collected, get() is null and the text is set to null.
            titleView.text = fragmentWeakRef.get()?.getString(item.titleRes)
        }
        else {
            titleView.text = "${fragmentWeakRef.get()?.getString(item.titleRes)} (${item.titleValue1}, ${item.titleValue2})"
        }

        // Set on every bind, so a recycled row never keeps the previous statistic's tag.
        holder.itemView.tag = item
    }

    // MARK: - RecyclerView.Adapter<RecyclerView.ViewHolder>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.statistics_list_item, parent, false)
        return StatisticsViewHolder(view, itemOnClickListener)
    }

    override fun getItemCount(): Int {
        return StatisticsCharts.StatisticType.values().size
    }

}
