package app.settings

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import app.api.SyncManager
import app.database.ItemDatabase
import app.movies.CoverImage.CoverSize
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import ui.dialogs.ErrorDialog

/**
 * Screen COVER_SIZE_SETTINGS: the cover sizes the hub's summary names, one row each. A picked size
 * is saved, and the covers are then reloaded at it, as the collection's wall and flow do.
 */
class CoverSizeSettingsFragment : ScreenFragment() {
    private val sizes = listOf(CoverSize.ULTRA, CoverSize.FULL_SIZE, CoverSize.MEDIUM, CoverSize.BIG_THUMB)
    private val labels = listOf(R.string.cover_size_settings_veryhigh, R.string.cover_size_settings_high, R.string.cover_size_settings_medium, R.string.cover_size_settings_thumb)

    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.COVER_SIZE_SETTINGS

    override fun getTitleResId(): Int = R.string.covers

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(requireContext())
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice, labels.map { getString(it) })
        // a size the rows don't name is shown as the smallest, as the hub's summary does
        list.setItemChecked(sizes.indexOf(AppSettings.getCoverSizeFor(requireContext())).takeIf { it >= 0 } ?: sizes.lastIndex, true)
        list.setOnItemClickListener { _, _, position, _ -> onSizePicked(sizes[position]) }
        return list
    }

    private fun onSizePicked(size: CoverSize) {
        if (size == AppSettings.getCoverSizeFor(requireContext())) return
        // saved before the covers are reset, so that the reload fetches the new size
        AppSettings.setCoverSize(size)
        val result = ItemDatabase.resetCovers()
        if (!TextUtils.isEmpty(result.second)) {
            ErrorDialog(activity as Activity, result.second)
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.reload_covers)
            .setMessage(String.format(getString(R.string.dialog_message_resume_covers_reload), result.first))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.yes)) { _, _ -> SyncManager.startExtraSync(SyncManager.ExtraRequest()) }
            .setNegativeButton(getString(R.string.later), null)
            .create()
            .show()
    }
}
