/*
 * A statistics screen that gates chart details on the user's stored month and year points or on a
 * grace-period end time, all read from AppSettings preferences. onCreateView binds the views and
 * then either starts UserPointsTask or calls showStatistics directly, depending on whether the
 * stored points stamp matches MediaUtils.calendarKey. showStatistics may open the info popup,
 * fills the title and attaches the chart list adapter. A tapped list item opens a chart popup that
 * either configures its pie and line charts or explains which thresholds are unmet. The unlocked
 * popup can render its content into a PNG and share it through a chooser.
 */
package statistics

import app.database.DataFolders
import app.popup.PopupMenuView
import app.statistics.GracePeriodTask
import app.statistics.UserPointsTask
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import app.util.AppUtils
import app.util.HelpUrls
import app.util.MediaUtils
import settings.AppSettings
import settings.SettingKey

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart

import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.statistics.StatisticsListLayoutManager
import dk.alvelor.mymovies4forandroidfree.R

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.UUID

@SuppressLint("InflateParams")
class StatisticsFragment : ScreenFragment() {

    companion object {
        /**
         * Sentinel for "no grace period". Because it is Long.MIN_VALUE, any ">= now" test on it is
         * false, so an unset value never counts as an active grace period.
         */
        val UNSET_TIME = Long.MIN_VALUE

        /** The end stored when the server names none: no grace period. */
        fun defaultGracePeriodEnd(): Long = UNSET_TIME
    }

    /**
     * Views are null until bindViews runs in onCreateView.
     */
    private var recyclerView: RecyclerView? = null
    private var placeholderLayout: LinearLayout? = null
    /**
     * Popups are kept in fields so onDestroy can dismiss whichever ones were opened.
     */
    private var infoDialog: PopupMenuView? = null
    private var chartDialog: PopupMenuView? = null
    private var title: TextView? = null
    private var chartsLayout: LinearLayout? = null

    fun getInfoDialog(): PopupMenuView? {
        return infoDialog
    }

    fun getChartsLayout(): LinearLayout? {
        return chartsLayout
    }

    fun getPlaceholderLayout(): LinearLayout? {
        return placeholderLayout
    }

    override fun getTitleResId(): Int {
        return R.string.statistics
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.STATISTICS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opts into menu callbacks so onPrepareOptionsMenu gets the chance to clear the menu.
        setHasOptionsMenu(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) return
        // Removes every item, so this screen shows no options menu entries.
        menu.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.statistics_fragment, container, false)
        bindViews(view)

        // An empty default never equals a real calendar key, so a missing stamp always starts the
        // points task.
        val userPointsChecked = AppSettings.getPreferences()?.getString(
            SettingKey.LAST_TIME_USER_POINTS_FOR_STATISTICS_TAKEN.name,
            ""
        ) ?: ""
        // When the stamp differs from the current calendar key, the task runs off the main thread
        // through a WeakReference, which does not keep the fragment alive. When the stamp matches,
        // the stored points are used right away.
        if (userPointsChecked != MediaUtils.calendarKey)
            UserPointsTask(WeakReference(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        else showStatistics()

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the popups from outliving the fragment that created them.
        chartDialog?.dismiss()
        infoDialog?.dismiss()
    }

    private fun bindViews(view: View) {
        chartsLayout = view.findViewById(R.id.statistics_charts)
        title = view.findViewById(R.id.title)
        placeholderLayout = view.findViewById(R.id.statistics_placeholder)
        recyclerView = view.findViewById(R.id.statistics_charts_list)
    }

    // True when the user's points reach the highest requirement of any statistic
    private fun hasEnoughUserPoints(): Boolean {
        // Missing preferences count as zero points.
        val userMonthPoints = AppSettings.getPreferences()?.getInt(SettingKey.USER_MONTH_POINTS.name, 0) ?: 0
        val userYearPoints = AppSettings.getPreferences()?.getInt(SettingKey.USER_YEAR_POINTS.name, 0) ?: 0
        // The two maxima are taken separately over all statistic types, and an empty enum gives 0.
        // Unlocking needs only one of them: month points alone or year points alone suffice.
        val mostDemandingMonthPoints =
            StatisticsCharts.StatisticType.values().map { it.minimumRequiredItemsToHide }.maxOrNull() ?: 0
        val mostDemandingYearPoints =
            StatisticsCharts.StatisticType.values().map { it.minimumRequiredItemsToPreventDrillDown }.maxOrNull() ?: 0
        return userMonthPoints >= mostDemandingMonthPoints || userYearPoints >= mostDemandingYearPoints
    }

    /**
     * This relies on onCreateView having bound the views already, since recyclerView is
     * force-unwrapped below.
     */
    fun showStatistics() {
        val gracePeriodEnds =
            AppSettings.getPreferences()?.getLong(SettingKey.STATISTICS_GRACE_PERIOD_ENDS.name, UNSET_TIME)
                ?: UNSET_TIME
        // With no grace period stored, the info popup appears whenever points fall short. With
        // enough points it appears only while the shown flag is still false. Once any grace period
        // end is stored, the flag is written true instead.
        if (gracePeriodEnds == UNSET_TIME) {
            val infoDialogWasShown =
                AppSettings.getPreferences()?.getBoolean(SettingKey.STATISTICS_INFO_WAS_SHOWN.name, false) ?: false
            if (hasEnoughUserPoints() && !infoDialogWasShown || !hasEnoughUserPoints())
                showInfoDialog()
        } else AppSettings.getPreferences()?.edit()?.putBoolean(SettingKey.STATISTICS_INFO_WAS_SHOWN.name, true)
            ?.commit()
        title?.text = buildTitle()
        placeholderLayout?.visibility = View.GONE
        chartsLayout?.visibility = View.VISIBLE
        // The adapter receives a weak fragment reference and routes item taps to handleChartClick.
        recyclerView!!.adapter = StatisticsAdapter(WeakReference(this)) { handleChartClick(it) }
        recyclerView!!.layoutManager = StatisticsListLayoutManager(context, LinearLayoutManager.VERTICAL)

        val controller =
            AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        // The layout animation is set before the list is made visible, so the items animate in on
        // their first layout.
        recyclerView!!.layoutAnimation = controller
        recyclerView!!.visibility = View.VISIBLE
    }

    /**
     * The title is the fixed first part, then the month and year points formatted into part two.
     * The grace-period sentence is appended only while that end time lies in the future.
     */
    private fun buildTitle(): String {
        var result = ""
        val userMonthPoints = AppSettings.getPreferences()?.getInt(SettingKey.USER_MONTH_POINTS.name, 0) ?: 0
        val userYearPoints = AppSettings.getPreferences()?.getInt(SettingKey.USER_YEAR_POINTS.name, 0) ?: 0
        val gracePeriodEnds =
            AppSettings.getPreferences()?.getLong(SettingKey.STATISTICS_GRACE_PERIOD_ENDS.name, UNSET_TIME)
                ?: UNSET_TIME
        try {
            // Example: with an end time one day ahead, the suffix is two spaces plus part three
            // with the formatted date. A past end time or an unset one adds nothing.
            if (gracePeriodEnds != UNSET_TIME && Calendar.getInstance().timeInMillis < gracePeriodEnds) {
                result = "  " + String.format(
                    getString(R.string.statistics_fragment_title_part3),
                    AppUtils.formatDate(gracePeriodEnds)
                )
            }
        } catch (_: Exception) {
        }
        return getString(R.string.statistics_fragment_title_part1) + "\n\n" +
                String.format(
                    getString(R.string.statistics_fragment_title_part2),
                    userMonthPoints,
                    userYearPoints
                ) + result
    }

    /**
     * The whole popup setup is wrapped in a catch-all, so any failure here just leaves the popup
     * unshown.
     */
    private fun showInfoDialog() {
        try {
            infoDialog = PopupMenuView(context)
            val layout: LinearLayout = infoDialog!!.inflateContent(R.layout.statistics_info_dialog, null) as LinearLayout
            layout.findViewById<TextView>(R.id.close_button).setOnClickListener {
                infoDialog?.dismiss()
            }
            layout.findViewById<TextView>(R.id.info_text).text = buildInfoMessage()
            val gracePeriodBtn = layout.findViewById<Button>(R.id.create_grace_period)

            // The grace-period button is offered only to users below both point thresholds,
            // matching the extra paragraph in buildInfoMessage.
            if (hasEnoughUserPoints()) gracePeriodBtn.visibility = View.GONE
            else {
                gracePeriodBtn.visibility = View.VISIBLE
                gracePeriodBtn.setOnClickListener {
                    // Each tap starts a new GracePeriodTask holding only a weak reference to this
                    // fragment.
                    GracePeriodTask(WeakReference(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }

            layout.findViewById<Button>(R.id.read_more).setOnClickListener {
                val params = Bundle()
                // The help URL is built from the localized locale string and the session's country
                // display name.
                val locale = getString(R.string.locale)
                params.putString(
                    "URL_TO_SHOW",
                    HelpUrls.getCommunityServiceUrl(locale, AppSettings.getSession().countryCode.displayName)
                )
                params.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
                (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.SHOW_URL, params)
                infoDialog?.dismiss()
            }
            infoDialog?.setPopupHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            infoDialog?.setPopupWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            infoDialog?.showAtLocation(Gravity.CENTER, 0, 0)
        } catch (_: Exception) {
        }
    }

    private fun buildInfoMessage(): String {
        // The grace-period paragraph is inserted between the two fixed parts, separated by blank
        // lines, only when points are insufficient.
        val extraPart =
            if (hasEnoughUserPoints()) "" else "\n\n" + getString(R.string.statistics_info_dialog_message_part_grace_period)
        return getString(R.string.statistics_info_dialog_message_part1) +
                extraPart +
                "\n\n" + getString(R.string.statistics_info_dialog_message_part2_2)
    }

    private fun showChartDialog(statisticsType: StatisticsCharts.StatisticType) {
        chartDialog = PopupMenuView(context)
        val layout: LinearLayout = chartDialog!!.inflateContent(R.layout.statistics_chart_dialog, null) as LinearLayout
        layout.findViewById<TextView>(R.id.close_button).setOnClickListener {
            chartDialog?.dismiss()
        }
        // An unset end equals Long.MIN_VALUE and compares false here. An end exactly equal to the
        // current time still counts as active.
        val userHasGracePeriod =
            (AppSettings.getPreferences()?.getLong(SettingKey.STATISTICS_GRACE_PERIOD_ENDS.name, UNSET_TIME)
                ?: UNSET_TIME) >= Calendar.getInstance().timeInMillis
        val userMonthPoints = AppSettings.getPreferences()?.getInt(SettingKey.USER_MONTH_POINTS.name, 0) ?: 0
        val userYearPoints = AppSettings.getPreferences()?.getInt(SettingKey.USER_YEAR_POINTS.name, 0) ?: 0
        // Thresholds are per type here, not the maxima. Example: for a type needing 10 month or 50
        // year points, a user with 4 month and 60 year points is unlocked by the year rule.
        if (userHasGracePeriod || userMonthPoints >= statisticsType.minimumRequiredItemsToHide || userYearPoints >= statisticsType.minimumRequiredItemsToPreventDrillDown) {
            val topTitleTv = layout.findViewById<TextView>(R.id.top_title)
            // Each text block is hidden when its string resource resolves to empty, so types can
            // leave sections out.
            if (TextUtils.isEmpty(getString(statisticsType.titleRes)))
                topTitleTv.visibility = View.GONE
            else {
                topTitleTv.text = getString(statisticsType.titleRes)
                topTitleTv.visibility = View.VISIBLE
            }
            val topSubtitleTv = layout.findViewById<TextView>(R.id.top_subtitle)
            val topSubtitleText = getString(statisticsType.topSubtitleRes)
            if (TextUtils.isEmpty(topSubtitleText))
                topSubtitleTv.visibility = View.GONE
            else {
                // When the type supplies a subtitle provider, the returned list is spread as
                // format arguments into the subtitle string. Otherwise the raw string is shown as
                // is.
                statisticsType.topSubtitleProvider?.let { topSubtitleTv.text = String.format(topSubtitleText, *(it().toTypedArray())) }
                    ?: run {
                        topSubtitleTv.text = topSubtitleText
                    }
                topSubtitleTv.visibility = View.VISIBLE
            }

            val descriptionTv = layout.findViewById<TextView>(R.id.bottom_description)
            val descriptionText = getString(statisticsType.bottomDescriptionId)
            if (TextUtils.isEmpty(descriptionText))
                descriptionTv.visibility = View.GONE
            else {
                descriptionTv.text = descriptionText
                descriptionTv.visibility = View.VISIBLE
            }

            val pieChart = layout.findViewById<PieChart>(R.id.pie_chart)
            val pieChartContainer = layout.findViewById<RelativeLayout>(R.id.pie_chart_container)
            val lineChart = layout.findViewById<LineChart>(R.id.line_chart)
            val lineChartContainer = layout.findViewById<RelativeLayout>(R.id.line_chart_container)
            // In a single-chart mode, that chart's container gets zero height with weight 2 and
            // the other container is hidden. In any other mode both charts are configured and keep
            // their layout weights.
            if (statisticsType.chartMode == StatisticsCharts.ChartMode.ONLY_PIE_CHART) {
                statisticsType.pieChartConfiguration?.invoke(requireContext(), pieChart)
                pieChartContainer.layoutParams =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2f)
                lineChartContainer.visibility = View.GONE
            } else if (statisticsType.chartMode == StatisticsCharts.ChartMode.ONLY_LINE_CHART) {
                statisticsType.lineChartConfiguration?.invoke(requireContext(), lineChart)
                lineChartContainer.layoutParams =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2f)
                pieChartContainer.visibility = View.GONE
            } else {
                statisticsType.pieChartConfiguration?.invoke(requireContext(), pieChart)
                statisticsType.lineChartConfiguration?.invoke(requireContext(), lineChart)
            }

            // The read-more link is shown only in the locked branch.
            layout.findViewById<LinearLayout>(R.id.read_more_container).visibility = View.GONE
            val container = layout.findViewById<LinearLayout>(R.id.statistics_container)
            val sharedFrom = layout.findViewById<TextView>(R.id.shared_from)
            val itemListShareBtn = layout.findViewById<ImageView>(R.id.share_button)
            // Sharing captures the statistics container and the "shared from" label from this
            // popup's layout.
            itemListShareBtn.setOnClickListener {
                shareStatisticsImage(container, sharedFrom)
            }
            itemListShareBtn.visibility = View.VISIBLE
        } else {
            // The locked message takes, in order, the type's two thresholds followed by the user's
            // month and year points.
            layout.findViewById<TextView>(R.id.top_title).apply {
                text =
                    String.format(getString((R.string.statistics_not_enough_user_points_message)), statisticsType.minimumRequiredItemsToHide, statisticsType.minimumRequiredItemsToPreventDrillDown, userMonthPoints, userYearPoints)
                visibility = View.VISIBLE
            }
            layout.findViewById<TextView>(R.id.top_subtitle).visibility = View.GONE
            layout.findViewById<TextView>(R.id.bottom_description).visibility = View.GONE
            layout.findViewById<RelativeLayout>(R.id.pie_chart_container).visibility = View.GONE
            layout.findViewById<RelativeLayout>(R.id.line_chart_container).visibility = View.GONE

            layout.findViewById<LinearLayout>(R.id.read_more_container).visibility = View.VISIBLE
            // This mirrors the info popup's read-more action but dismisses the chart popup
            // instead.
            layout.findViewById<Button>(R.id.read_more).setOnClickListener {
                val params = Bundle()
                val locale = getString(R.string.locale)
                params.putString(
                    "URL_TO_SHOW",
                    HelpUrls.getCommunityServiceUrl(locale, AppSettings.getSession().countryCode.displayName)
                )
                params.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
                (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.SHOW_URL, params)
                chartDialog?.dismiss()
            }
            // with its word
            (layout.findViewById<ImageView>(R.id.share_button).parent as View).visibility = View.GONE
        }
        chartDialog?.setPopupHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        chartDialog?.setPopupWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        chartDialog?.showAtLocation(Gravity.CENTER, 0, 0)
    }

    private fun handleChartClick(view: View) {
        // Taps arriving after the fragment is detached or unavailable are ignored.
        if (activity == null || isUnavailable) return
        // This relies on the adapter tagging each item view with its StatisticType; any other tag
        // throws ClassCastException.
        val statisticsType = view.tag as StatisticsCharts.StatisticType
        showChartDialog(statisticsType)
    }

    /**
     * The resulting bitmap stacks the laid-out container, a margin, the "shared from" text and a
     * logo scaled to half the container width. Another margin follows at the bottom.
     */
    private fun createShareBitmap(
        itemListLayout: LinearLayout, sharedFrom: TextView
    ): Bitmap {
        val wantedSpaceBeforeTitle = resources.getDimension(R.dimen.content_vertical_huge_margin)
        val titleHeight = Rect(0, 0, 0, 0)
        sharedFrom.paint.getTextBounds(
            getString(R.string.shared_from), 0, getString(R.string.shared_from).length, titleHeight
        )
        val logo = BitmapFactory.decodeResource(resources, R.drawable.onelinelogo)
        val logoWidthDp = itemListLayout.width * 0.5f
        // The logo keeps its aspect ratio. Example: a 400x100 logo on a 1000-pixel-wide container
        // becomes 500x125.
        val logoHeightDp = logoWidthDp * logo.height / logo.width
        val additionalSpace = 0f
        // Continuing the example with height 1500, margin 48 and text height 30: the logo rect is
        // (250, 1578, 750, 1703) and the bitmap is 1000x1751.
        val logoRect = Rect(
            ((itemListLayout.width - logoWidthDp) / 2).toInt(),
            (itemListLayout.height + wantedSpaceBeforeTitle + titleHeight.height() + additionalSpace).toInt(),
            ((itemListLayout.width - logoWidthDp) / 2 + logoWidthDp).toInt(),
            (itemListLayout.height + wantedSpaceBeforeTitle + titleHeight.height()
                    + additionalSpace + logoHeightDp).toInt()
        )

        val bitmap = Bitmap.createBitmap(
            itemListLayout.width,
            (itemListLayout.height + wantedSpaceBeforeTitle + titleHeight.height() + additionalSpace
                    + logoHeightDp + wantedSpaceBeforeTitle).toInt(),
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        // The theme background is painted first, because the container's own drawing may leave
        // areas transparent.
        canvas.drawColor(ThemeUtils.getThemeColor(context, R.attr.backgroundColor))
        itemListLayout.draw(canvas)
        // The text baseline sits one margin below the container, horizontally centred using the
        // measured text width.
        canvas.drawText(
            getString(R.string.shared_from),
            (canvas.width - titleHeight.width()) / 2f,
            itemListLayout.height + wantedSpaceBeforeTitle,
            sharedFrom.paint
        )
        canvas.drawBitmap(logo, null, logoRect, null)
        // The decoded logo is released as soon as it has been drawn, since only the composed
        // bitmap is returned.
        logo.recycle()
        return bitmap
    }

    private fun shareStatisticsImage(
        itemListLayout: LinearLayout,
        sharedFrom: TextView
    ) {
        try {
            val bitmap = createShareBitmap(itemListLayout, sharedFrom)
            val path =
                DataFolders.getTempFolder() + File.separator + UUID.randomUUID() + ".png"
            val file = File(path)

            if (!file.exists()) file.createNewFile()
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            bitmap.recycle()

            // The authority string must match a FileProvider declared for the app, otherwise
            // getUriForFile throws and the catch below reports it.
            val bmpUri = FileProvider.getUriForFile(
                requireContext(),
                MyMoviesApp.packageName + ".fileprovider", File(path)
            )
            val shareIntent: Intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_SUBJECT, "")
                putExtra(Intent.EXTRA_STREAM, bmpUri)
                putExtra(Intent.EXTRA_TEXT, "")
            }
            // A chooser is shown so the user picks the receiving app.
            activity?.startActivity(Intent.createChooser(shareIntent, getString(R.string.sharing)))
        } catch (e: Exception) {
            // Any failure while rendering, writing or sharing is reported through the activity's
            // error message when it is a MainBaseActivity.
            val activity = activity as? MainBaseActivity
            activity?.showErrorMessage(e.message)
        }
    }
}
