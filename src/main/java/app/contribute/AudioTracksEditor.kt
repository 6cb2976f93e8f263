/*
 * Lets the user build an ordered list of audio tracks, each with a kind or language, a codec and a
 * channel layout, and hands that list back as a MissingDataItem. bindViews creates the drag-sort
 * list and the TrackAdapter. showTrackDialog edits one AudioTrack object in place through three
 * chooser dialogs. Every adapter change calls refreshValidity, which tints the host fragment's
 * menu title when all tracks are fully specified. toData writes the complete tracks as XML and
 * passes the list on, while applyData restores tracks. bindViews must run first: applyData
 * silently drops tracks while trackAdapter is null, and toData throws.
 */
package app.contribute

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.AudioTrack
import app.movies.ContributionField
import app.movies.Language
import app.ui.ThemeUtils
import com.mobeta.android.dslv.DragSortListView
import dk.alvelor.mymovies4forandroidfree.R
import ui.dialogs.DialogHelper
import com.mobeta.android.dslv.DragSortController
import java.lang.ref.WeakReference

/**
 * Editor for the AUDIO_TRACKS contribution field; the layout, context and fragment reference come
 * from ContributeEditor.
 */
class AudioTracksEditor(context: Context, fragmentWeakRef: WeakReference<*>) : ContributeEditor(context, fragmentWeakRef, ContributionField.AUDIO_TRACKS) {
    /**
     * Stays null until bindViews runs.
     */
    private var listView: DragSortListView? = null
    /**
     * Owns the track list; every other method reaches the tracks through it.
     */
    private var trackAdapter: TrackAdapter? = null

    // Complete tracks serialized as <AudioTrack/> elements
    private val tracksXml: String
        get() {
            // Stays empty when there is no adapter, no tracks, or no complete track, so the getter
            // returns "" in all those cases.
            var xml = ""
            trackAdapter?.let {
                // An empty list leaves the let block and falls through to the final return of the
                // empty string.
                if (it.items.size == 0)
                    return@let

                for (track in it.items) {
                    // Incomplete tracks are left out of the XML, but toData still passes them on
                    // in subItems.
                    if (!track.isComplete())
                        continue

                    // Only language tracks put the language's name in the Language attribute.
                    // Music, commentary and other tracks put their kind's label there instead.
                    if (track.kind == AudioTrack.AudioKind.LANGUAGE)
                        xml += "<AudioTrack Language=\"" + track.language.name + "\" Type=\"" + track.type.label + "\" Channels=\"" + track.channels.label + "\"/>"
                    else
                        xml += "<AudioTrack Language=\"" + track.kind.label + "\" Type=\"" + track.type.label + "\" Channels=\"" + track.channels.label + "\"/>"
                }
                // Returns from the getter itself, because let is inline.
                return xml
            }

            return xml
    }

    override fun getLayoutRes(): Int =
        R.layout.contribute_audio_tracks

    /**
     * Throws if bindViews has not run, because of the !! on trackAdapter.
     */
    override fun toData(): MissingDataItem {
            val item = MissingDataItem()
            item.coverPath = tracksXml
            item.subItems = trackAdapter!!.items
            return item
        }

    /**
     * The base class handles the data first; a null item then leaves the list untouched.
     */
    override fun applyData(data: MissingDataItem?) {
        super.applyData(data)
        if (data == null)
            return

        // Each sub-item is cast to AudioTrack, so any other type throws. Each addTrack call
        // refreshes validity and redraws the list once per track.
        for (subItem in data.subItems) {
            trackAdapter?.addTrack(subItem as AudioTrack)
        }
    }

    /**
     * Must run before applyData or toData, since it is the only place the adapter is created.
     */
    override fun bindViews(editorView: View) {
        listView = editorView.findViewById<View>(android.R.id.list) as DragSortListView

        val button = editorView.findViewById<View>(R.id.add_track) as Button
        button.setOnClickListener { showTrackDialog(AudioTrack(), -1, true) }

        trackAdapter = TrackAdapter()
        listView!!.adapter = trackAdapter

        // With the drag handle id set, a drag can start only from a row's handle view, so taps on
        // the edit button still reach it.
        val controller = DragSortController(listView)
        controller.setDragHandleId(R.id.drag_handle)
        listView!!.setFloatViewManager(controller)
        listView!!.setOnTouchListener(controller)
        listView!!.setDragEnabled(true)

        // Moves a track by removing it and then inserting it at the target index. Example: with
        // [A,B,C] and a drop from 0 to 2, removal gives [B,C] and insertion at 2 gives [B,C,A].
        listView!!.setDropListener { from, to ->
            if (from != to) {
                val item = trackAdapter!!.getItem(from) as AudioTrack
                trackAdapter!!.removeTrack(item)
                trackAdapter!!.insertTrack(item, to)
            }
        }
    }

    /**
     * Returns false when there are no tracks or the views were never bound. When tracks exist, it
     * returns true and shows a warning whose confirm button returns to the host.
     */
    override fun isRequired(): Boolean {
        if (trackAdapter == null)
            return false

        if (trackAdapter!!.items.size > 0) {
            showExitWarning()
            return true
        }

        return false
    }

    /**
     * The passed track is changed in place by the choosers. An existing track's edits therefore
     * stay even if the dialog is cancelled, while a new track is dropped unless Add is pressed.
     * trackNo is used only in the title and is -1 for new tracks.
     */
    private fun showTrackDialog(track: AudioTrack, trackNo: Int, isNewTrack: Boolean) {
        val view = View.inflate(context, R.layout.dialog_edit_audio_track, null)

        val flagImg = view.findViewById<View>(R.id.language_flag) as ImageView
        val languageText = view.findViewById<View>(R.id.language_name) as TextView
        val typeText = view.findViewById<View>(R.id.type_name) as TextView
        val channelsText = view.findViewById<View>(R.id.channels_name) as TextView

        // The flag is hidden for an undefined kind. A language shows its own icon, and any other
        // kind shows the generic drawable.
        if (track.kind == AudioTrack.AudioKind.UNDEFINED) {
            flagImg.visibility = View.GONE
        } else {
            flagImg.visibility = View.VISIBLE
            flagImg.setImageResource(if (track.kind == AudioTrack.AudioKind.LANGUAGE) track.language.iconResId else R.drawable.other)
        }

        languageText.text = if (track.kind == AudioTrack.AudioKind.LANGUAGE) Language.getDisplayName(context, track.language) else context.getString(track.kind.resId)

        // The same codec-to-text rules appear in getView and showTypeChooser, so a change here
        // must be copied to both to keep the texts matching.
        if (track.type == AudioTrack.AudioCodec.OTHER)
            typeText.setText(R.string.Other)
        else if (track.type == AudioTrack.AudioCodec.UNDEFINED)
            typeText.setText(R.string.not_specified)
        else if (track.type == AudioTrack.AudioCodec.PCM_UNCOMPRESSED)
            // PCM shows its label followed by the localised word for uncompressed in parentheses.
            typeText.text = String.format("%s (%s)", AudioTrack.AudioCodec.PCM_UNCOMPRESSED.label, context.getString(R.string.uncompressed))
        else if (track.type == AudioTrack.AudioCodec.MPEG_AUDIO)
            typeText.text = String.format("%s %s", "MPEG", context.getString(R.string.audio))
        else
            typeText.text = track.type.label

        channelsText.text = if (track.channels == AudioTrack.ChannelLayout.UNDEFINED) context.getString(R.string.not_specified) else track.channels.label

        val builder = AlertDialog.Builder(context)

        if (isNewTrack)
            builder.setTitle(R.string.add_audio_track)
        else
            builder.setTitle(String.format(context.getString(R.string.edit_audio_track_no), trackNo + 1))

        builder.setView(view)

        // Cancel and dismiss both refresh, so the list and the menu tint catch up with in-place
        // edits however the dialog closes.
        builder.setOnCancelListener {
            refreshValidity()
            trackAdapter?.notifyDataSetChanged()
        }

        builder.setOnDismissListener {
            refreshValidity()
            trackAdapter?.notifyDataSetChanged()
        }

        // New tracks get a plain Cancel. Existing tracks get Delete instead, which removes the
        // very object being edited.
        if (isNewTrack)
            builder.setNegativeButton(R.string.cancel, null)
        else
            builder.setNeutralButton(R.string.delete) { _, _ -> trackAdapter?.removeTrack(track) }

        if (isNewTrack) {
            // The track joins the list only here. The scroll target items.size - 1 is the index of
            // the track just appended.
            builder.setPositiveButton(R.string.add) { _, _ ->
                trackAdapter?.addTrack(track)
                refreshValidity()
                trackAdapter?.notifyDataSetChanged()
                listView?.smoothScrollToPosition(trackAdapter!!.items.size - 1)
            }
        } else {
            // Nothing needs saving on OK, because the choosers already changed the track. Only the
            // views are refreshed.
            builder.setPositiveButton(R.string.ok) { _, _ ->
                refreshValidity()
                trackAdapter?.notifyDataSetChanged()
            }
        }

        val audioTrackDialog = builder.create()

        // Each chooser updates the text views inside this dialog directly, so they reflect the
        // change before the dialog closes.
        view.findViewById<View>(R.id.kind).setOnClickListener { showKindChooser(track, flagImg, languageText) }

        view.findViewById<View>(R.id.type).setOnClickListener { showTypeChooser(track, typeText, channelsText) }

        view.findViewById<View>(R.id.channels).setOnClickListener { showChannelsChooser(track, channelsText) }

        audioTrackDialog.show()
    }

    /**
     * Backs the drag-sort list. Each mutation refreshes the validity tint and redraws the rows.
     */
    private inner class TrackAdapter : BaseAdapter() {
        /**
         * One listener is shared by every row's edit button. The row is identified by the position
         * stored in the button's tag.
         */
        private val editClickListener = View.OnClickListener { v -> onEditClicked(this, this@AudioTracksEditor, v) }

        private fun onEditClicked(adapter: TrackAdapter, editor: AudioTracksEditor, view: View) {
            val position = view.tag as Int
            // Skips a tag that points past the end of the list, for example after tracks were
            // removed.
            if (adapter.items.size > position) {
                val track = adapter.items[position]
                editor.showTrackDialog(track, position, false)
            }
        }

        /**
         * Display order here is also the order written to XML by tracksXml.
         */
        internal val items = ArrayList<AudioTrack>()

        fun addTrack(track: AudioTrack) {
            items.add(track)
            refreshValidity()
            notifyDataSetChanged()
        }

        /**
         * Position must lie between 0 and size, or ArrayList throws.
         */
        internal fun insertTrack(track: AudioTrack, position: Int) {
            items.add(position, track)
            refreshValidity()
            notifyDataSetChanged()
        }

        internal fun removeTrack(track: AudioTrack) {
            // Removes by equality, so the first track equal to the one given is removed.
            items.remove(track)
            refreshValidity()
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        /**
         * Ids are plain positions, so they change whenever tracks are reordered or removed.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val track: AudioTrack
            val contentView: View

            // The click listener is attached only when a row is inflated. Recycled rows keep it,
            // which is why the tag below is refreshed on every bind.
            if (convertView == null) {
                contentView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.audio_track_drag_sort_list_item, parent, false)
                val editButton = contentView.findViewById<View>(R.id.edit)
                editButton.setOnClickListener(editClickListener)
            }
            else {
                contentView = convertView
            }

            // The edit click handler reads the row position from this tag
            contentView.findViewById<View>(R.id.edit)?.tag = position

            track = items[position]

            val orderNumberText = contentView.findViewById<View>(R.id.order_number) as TextView?
            orderNumberText?.text = String.format("%d:", position + 1)

            // Each named kind shows its text in the normal detail colour. Any other kind, such as
            // UNDEFINED, shows "not specified" in the parental_control_activeColor theme colour.
            when (track.kind) {
                // Only language tracks show a real flag; the other kinds share the generic
                // drawable.
                AudioTrack.AudioKind.LANGUAGE -> {
                    var text = contentView.findViewById<View>(R.id.language_name) as TextView?
                    text?.text = Language.getDisplayName(context, track.language)
                    text = contentView.findViewById<View>(R.id.language_name) as TextView?
                    text?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
                    val img = contentView.findViewById<View>(R.id.language_flag) as ImageView?
                    img?.setImageResource(track.language.iconResId)
                }
                AudioTrack.AudioKind.MUSIC -> {
                    var text = contentView.findViewById<View>(R.id.language_name) as TextView?
                    text?.setText(track.kind.resId)
                    text = contentView.findViewById<View>(R.id.language_name) as TextView?
                    text?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
                    val img = contentView.findViewById<View>(R.id.language_flag) as ImageView?
                    img?.setImageResource(R.drawable.other)
                }
                AudioTrack.AudioKind.COMMENTARY -> {
                    var text = contentView.findViewById<View>(R.id.language_name) as TextView?
                    text?.setText(track.kind.resId)
                    text = contentView.findViewById<View>(R.id.language_name) as TextView?
                    text?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
                    val img = contentView.findViewById<View>(R.id.language_flag) as ImageView?
                    img?.setImageResource(R.drawable.other)
                }
                AudioTrack.AudioKind.OTHER -> {
                    var text = contentView.findViewById<View>(R.id.language_name) as TextView?
                    text?.setText(track.kind.resId)
                    text = contentView.findViewById<View>(R.id.language_name) as TextView?
                    text?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
                    val img = contentView.findViewById<View>(R.id.language_flag) as ImageView?
                    img?.setImageResource(R.drawable.other)
                }
                else -> {
                    var text = contentView.findViewById<View>(R.id.language_name) as TextView?
                    text?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.parental_control_activeColor))
                    text = contentView.findViewById<View>(R.id.language_name) as TextView?
                    text?.text = context.getString(R.string.not_specified)
                    val img = contentView.findViewById<View>(R.id.language_flag) as ImageView?
                    img?.setImageResource(R.drawable.other)
                }
            }

            // The info line shows "not specified" when the codec is undefined, or when the codec
            // lists channel layouts and none has been picked. Otherwise it shows the channel
            // label, a space, and then the codec text.
            if (track.type == AudioTrack.AudioCodec.UNDEFINED) {
                var text = contentView.findViewById<View>(R.id.audio_track_info) as TextView?
                text?.text = context.getString(R.string.not_specified)
                text = contentView.findViewById<View>(R.id.audio_track_info) as TextView?
                text?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.parental_control_activeColor))
            } else if (track.channels == AudioTrack.ChannelLayout.UNDEFINED && track.type.channelLayouts.size > 0) {
                var text = contentView.findViewById<View>(R.id.audio_track_info) as TextView?
                text?.text = context.getString(R.string.not_specified)
                text = contentView.findViewById<View>(R.id.audio_track_info) as TextView?
                text?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.parental_control_activeColor))
            } else {
                // Uses the same codec text rules as showTrackDialog, applied here to the row.
                var typeText = track.type.label
                if (track.type == AudioTrack.AudioCodec.OTHER)
                    typeText = context.getString(R.string.Other)
                else if (track.type == AudioTrack.AudioCodec.PCM_UNCOMPRESSED)
                    typeText = String.format("%s (%s)", AudioTrack.AudioCodec.PCM_UNCOMPRESSED.label, context.getString(R.string.uncompressed))
                else if (track.type == AudioTrack.AudioCodec.MPEG_AUDIO)
                    typeText = String.format("%s %s", "MPEG", context.getString(R.string.audio))

                val text = contentView.findViewById<View>(R.id.audio_track_info) as TextView?
                text?.text = "${track.channels.label} $typeText"

                val text2 = contentView.findViewById<View>(R.id.audio_track_info) as TextView?
                text2?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_3Color))
            }

            return contentView
        }
    }

    // Tints the menu title only when there are tracks and all of them are complete
    private fun refreshValidity() {
        // An empty list always clears the tint, even though there is nothing invalid in it.
        if (trackAdapter == null || trackAdapter!!.items.size == 0) {
            val addFragment = fragmentRef.get() as AddMissingDataFieldFragment?
            addFragment?.tintMenuTitle(false)
            return
        }

        var validItems = true
        for (item in trackAdapter!!.items) {
            // A track fails if its kind is undefined, it is a language track without a language,
            // its codec is undefined, or its codec lists channel layouts that do not include the
            // chosen one. A codec with no listed layouts accepts any channel value.
            if (item.kind == AudioTrack.AudioKind.UNDEFINED ||
                    (item.kind == AudioTrack.AudioKind.LANGUAGE && item.language == Language.UNDEFINED) ||
                    item.type == AudioTrack.AudioCodec.UNDEFINED ||
                    (item.type.channelLayouts.size > 0 && !item.type.channelLayouts.contains(item.channels))) {
                validItems = false
                break
            }
        }

        val addFragment = fragmentRef.get() as AddMissingDataFieldFragment?
        addFragment?.tintMenuTitle(validItems)
    }

    /**
     * Offers every codec except UNDEFINED. The label is used as the key and the localised text for
     * display, and the current label is passed in as the selection.
     */
    private fun showTypeChooser(track: AudioTrack, typeText: TextView, channelsText: TextView) {
        val codecs = AudioTrack.AudioCodec.values()

        val stringsList = ArrayList<DialogHelper.LocalizedStringItem>()
        for (codec in codecs) {
            if (codec == AudioTrack.AudioCodec.UNDEFINED) {
                // The undefined codec is not offered
            } else if (codec == AudioTrack.AudioCodec.OTHER) {
                stringsList.add(DialogHelper.LocalizedStringItem(codec.label, context.getString(R.string.Other)))
            } else if (codec == AudioTrack.AudioCodec.PCM_UNCOMPRESSED) {
                stringsList.add(DialogHelper.LocalizedStringItem(codec.label, String.format("%s (%s)", AudioTrack.AudioCodec.PCM_UNCOMPRESSED.label, context.getString(R.string.uncompressed))))
            } else if (codec == AudioTrack.AudioCodec.MPEG_AUDIO) {
                stringsList.add(DialogHelper.LocalizedStringItem(codec.label, String.format("%s %s", "MPEG", context.getString(R.string.audio))))
            } else {
                stringsList.add(DialogHelper.LocalizedStringItem(codec.label, codec.label))
            }
        }

        val dialogTitle = context.getString(R.string.type)
        DialogHelper.showLocalizedStringDialog(context, dialogTitle, track.type.label, stringsList.toTypedArray()) { selectedLabel ->
            // Set the selected track type and reset the channel layout
            track.type = AudioTrack.AudioCodec.fromLabel(selectedLabel)
            track.channels = AudioTrack.ChannelLayout.UNDEFINED

            if (track.type == AudioTrack.AudioCodec.OTHER)
                typeText.setText(R.string.Other)
            else if (track.type == AudioTrack.AudioCodec.UNDEFINED)
                typeText.setText(R.string.not_specified)
            else if (track.type == AudioTrack.AudioCodec.PCM_UNCOMPRESSED)
                typeText.text = String.format("%s (%s)", AudioTrack.AudioCodec.PCM_UNCOMPRESSED.label, context.getString(R.string.uncompressed))
            else if (track.type == AudioTrack.AudioCodec.MPEG_AUDIO)
                typeText.text = String.format("%s %s", "MPEG", context.getString(R.string.audio))
            else
                typeText.text = track.type.label

            // This always shows "not specified" here, because the channels were just reset.
            channelsText.text = if (track.channels == AudioTrack.ChannelLayout.UNDEFINED) context.getString(R.string.not_specified) else track.channels.label
        }
    }

    /**
     * The options come from the current codec, so the codec must be chosen first. A codec with no
     * layouts yields an empty choice list.
     */
    private fun showChannelsChooser(track: AudioTrack, channelsText: TextView) {
        val channelLayouts = track.type.channelLayouts

        val stringsList = ArrayList<DialogHelper.LocalizedStringItem>()
        for (channels in channelLayouts) {
            // UNDEFINED is never offered as a choice.
            if (channels == AudioTrack.ChannelLayout.UNDEFINED)
                continue

            stringsList.add(DialogHelper.LocalizedStringItem(channels.label, channels.label))
        }

        val dialogTitle = context.getString(R.string.audiochannels)
        DialogHelper.showLocalizedStringDialog(context, dialogTitle, track.channels.label, stringsList.toTypedArray()) { selectedLabel ->
                    track.channels = AudioTrack.ChannelLayout.fromLabel(selectedLabel)
                    channelsText.text = if (track.channels == AudioTrack.ChannelLayout.UNDEFINED) context.getString(R.string.not_specified) else track.channels.label
        }
    }

    /**
     * The dialog returns the kind and the language together, and both are stored on the track
     * before the flag and text are updated.
     */
    private fun showKindChooser(track: AudioTrack, flagImg: ImageView, languageText: TextView) {
        DialogHelper.showAudioTrackLanguageDialog(context, track.kind, track.language) { kind, language ->
            track.kind = kind
            track.language = language

            // Uses the same flag and text rules as when showTrackDialog opens.
            if (track.kind == AudioTrack.AudioKind.UNDEFINED) {
                flagImg.visibility = View.GONE
            } else {
                flagImg.visibility = View.VISIBLE
                flagImg.setImageResource(if (track.kind == AudioTrack.AudioKind.LANGUAGE) track.language.iconResId else R.drawable.other)
            }

            languageText.text = if (track.kind == AudioTrack.AudioKind.LANGUAGE) Language.getDisplayName(context, track.language) else context.getString(track.kind.resId)
        }
    }

    /**
     * Exit anyway leaves through the host fragment if it still exists. The cancel button only
     * closes the warning.
     */
    private fun showExitWarning() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.details_audio_tracks)
        builder.setMessage(R.string.dialog_message_warning_loose_audio_tracks_if_exist)
        builder.setPositiveButton(R.string.exit_anyway) { _, _ ->
            val addFragment = fragmentRef.get() as AddMissingDataFieldFragment?
            addFragment?.returnToHost()
        }
        builder.setNegativeButton(R.string.cancel_exit, null)

        builder.create().show()
    }
}
