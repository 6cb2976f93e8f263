/*
 * Supplies a RecyclerView's rows for editing watched events: one row per CreditEntry in
 * watchedEvents, followed by an "add me today" row and an "add new event" row. getItemViewType
 * chooses the row kind from its position alone. onCreateViewHolder inflates the matching layout
 * and attaches one of the three caller-supplied listeners, and onBindViewHolder fills in the text.
 * Event rows and their delete buttons carry their CreditEntry as a tag, so the shared delete
 * listener can tell which entry was tapped.
 */
package app.calrolia

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.movies.CreditEntry
import app.util.AppUtils
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import java.util.ArrayList

class WatchedEventsAdapter(
  val watchedEvents: ArrayList<CreditEntry>,
  private val addMeTodayListener: View.OnClickListener,
  private val addNewEventListener: View.OnClickListener,
  private val deleteListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Sealed, so every holder is one of the three subclasses below, and onBindViewHolder can branch
   * on their types.
   */
  sealed class EventViewHolder(val view: View) : RecyclerView.ViewHolder(view)
  /**
   * The whole row is the click target for the caller's "add me today" action.
   */
  class AddMeTodayViewHolder internal constructor(view: View, onClickListener: View.OnClickListener) : EventViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.title)

    init {
      view.setOnClickListener(onClickListener)
    }
  }

  /**
   * Only the delete button gets a listener; tapping the rest of the row does nothing.
   */
  class WatchedEventViewHolder internal constructor(view: View, deleteOnClickListener: View.OnClickListener) : EventViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.title)
    val notesView: TextView = view.findViewById(R.id.notes)
    val deleteButton: RelativeLayout = view.findViewById(R.id.delete_button)

    init {
      deleteButton.setOnClickListener(deleteOnClickListener)
    }
  }

  /**
   * The whole row opens the caller's "add new event" action; this row's content is never bound.
   */
  class AddEventViewHolder internal constructor(view: View, onClickListener: View.OnClickListener) : EventViewHolder(view) {
    private val titleView: TextView = view.findViewById(R.id.title)

    init {
      view.setOnClickListener(onClickListener)
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val viewHolder = holder as EventViewHolder
    // This row's title is fixed text, "<watched by me>, <today>", and does not depend on the list.
    if (viewHolder is AddMeTodayViewHolder) {
      val _viewHolder = viewHolder as AddMeTodayViewHolder
      _viewHolder.titleView.text =
        viewHolder.view.context.getString(R.string.watched_by_me) + ", " + viewHolder.view.context.getString(R.string.today)
    } else if (viewHolder is WatchedEventViewHolder) {
      // Event rows occupy positions 0 to size - 1, so the position indexes watchedEvents directly.
      val watchedEvent = watchedEvents[position]
      val _viewHolder = viewHolder as WatchedEventViewHolder
      viewHolder.view.tag = watchedEvent
      // The delete listener receives the button as its view, so the entry must be tagged on the
      // button as well as on the row.
      _viewHolder.deleteButton.tag = watchedEvent
      // With a valid timestamp the title is "name (how, date)", or "name (date)" when how is
      // empty. Without one it is "name (how)", or just the name, falling back to "watched by me"
      // only when both how and the name are empty.
      if (MediaUtils.instance.isValidTimeMillis(watchedEvent.dateTimestamp)) {
        if (TextUtils.isEmpty(watchedEvent.how)) {
          _viewHolder.titleView.text = watchedEvent.name + " (" + AppUtils.formatDate(watchedEvent.dateTimestamp) + ")"
        } else {
          _viewHolder.titleView.text =
            watchedEvent.name + " (" + watchedEvent.how + ", " + AppUtils.formatDate(watchedEvent.dateTimestamp) + ")"
        }
      } else if (TextUtils.isEmpty(watchedEvent.how)) {
        _viewHolder.titleView.text = if (TextUtils.isEmpty(watchedEvent.name)) {
          viewHolder.view.context.getString(R.string.watched_by_me)
        } else {
          watchedEvent.name
        }
      } else {
        _viewHolder.titleView.text = watchedEvent.name + " (" + watchedEvent.how + ")"
      }
      // Hides the notes line for empty notes so that recycled rows do not keep an empty gap.
      _viewHolder.notesView.visibility = if (TextUtils.isEmpty(watchedEvent.notes)) View.GONE else View.VISIBLE
      _viewHolder.notesView.text = watchedEvent.notes
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val viewHolder: EventViewHolder
    if (viewType == ItemViewType.AddEvent.ordinal) {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.watched_events_editor_add_event_list_item, parent, false)
      viewHolder = AddEventViewHolder(view, addNewEventListener)
    } else if (viewType == ItemViewType.AddMeToday.ordinal) {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.watched_events_editor_add_me_today_event_list_item, parent, false)
      viewHolder = AddMeTodayViewHolder(view, addMeTodayListener)
    } else if (viewType == ItemViewType.CreditEntry.ordinal) {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.watched_events_editor_event_list_item, parent, false)
      viewHolder = WatchedEventViewHolder(view, deleteListener)
    } else {
      // Any other view type throws NotImplementedError.
      TODO("Not implemented for $viewType")
    }
    return viewHolder
  }

  /**
   * An empty list still yields 2 rows, and three entries yield 5.
   */
  override fun getItemCount(): Int {
    // One add "me today" row, one add new watched event row
    return watchedEvents.size + 2
  }

  override fun getItemViewType(position: Int): Int {
    // With three entries itemCount is 5: position 4 is AddEvent, 3 is AddMeToday, and 0 to 2 are
    // entries.
    if (position == itemCount - 1) {
      return ItemViewType.AddEvent.ordinal
    } else if (position == itemCount - 2) {
      return ItemViewType.AddMeToday.ordinal
    }
    return ItemViewType.CreditEntry.ordinal
  }

  /**
   * Ordinals act as the view type integers, and creation and type lookup both use them, so
   * reordering the constants stays consistent.
   */
  internal enum class ItemViewType {
    AddEvent, AddMeToday, CreditEntry
  }
}
