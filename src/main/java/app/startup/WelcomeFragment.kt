/*
 * Shows the welcome guide in a ViewPager with a page indicator that follows it, starting at the
 * page given in the arguments. A skip button, hidden on page index 4, records that the welcome
 * should not show again, reports a GuideSkipped event and opens the regular collection. While
 * resumed, the screen keeps the toolbar hidden and the drawer locked closed.
 */
package app.startup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.api.ApiCall
import app.api.ApiEndpoint
import app.collection.CollectionPresenter
import app.database.ListState
import settings.AppSettings as AppSession
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.startup.SimpleViewPagerIndicator
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class WelcomeFragment : ScreenFragment() {
    enum class WelcomeArgument { GoToPagePosition }

    /**
     * Set in bindViews, so it can be used only after onCreateView.
     */
    private lateinit var pager      : ViewPager
    private var startPosition = 0
    private var skipButton : TextView? = null

    private fun bindViews(view: View) {
        skipButton = view.findViewById(R.id.skip_guide_button)
        skipButton?.let { it.setOnClickListener { skipGuide() } }
        pager = view.findViewById(R.id.pager)

        pager.adapter = WelcomePagerAdapter(WeakReference(this))
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled        (position: Int, positionOffset: Float, positionOffsetPixels: Int){}
            override fun onPageScrollStateChanged(value: Int){}
            override fun onPageSelected(value: Int) {
                // Only page index 4 hides the skip button; selecting any other page shows it
                // again.
                if (value == 4)
                    skipButton?.visibility = View.INVISIBLE
                else
                    skipButton?.visibility = View.VISIBLE
            }
        })
        // Set after the adapter is attached, using the position readArguments stored in onCreate;
        // with no arguments the guide opens at page 0.
        pager.currentItem = startPosition
        val indicator = view.findViewById<SimpleViewPagerIndicator>(R.id.page_indicator)
        // The indicator is bound to the pager once the pager has its adapter and start page, and
        // only then is populateMarks called.
        indicator.setViewPager(pager)
        indicator.populateMarks()
    }

    private fun readArguments() {
        startPosition = this.arguments?.getInt(WelcomeArgument.GoToPagePosition.name) ?: 0
    }

    private fun skipGuide() {
        // Each call in this chain is skipped when no preferences object is available, and apply
        // writes the flag asynchronously.
        AppSession.getPreferences()?.edit()?.putBoolean("ShowWelcome", false)?.apply()

        val apiCall = ApiCall(ApiEndpoint.RegisterUserEvent)
        apiCall.addParam("event", "GuideSkipped")
        // The event is sent with a null argument, and the screen change below does not depend on
        // its result.
        apiCall.executeAsync(null)

        val args = Bundle()
        args.putBoolean(CollectionPresenter.LaunchReason.ApplicationJustLaunched.name, true)
        args.putSerializable(CollectionPresenter.LaunchReason.CollectionKind.name, ListState.CollectionKind.REGULAR_COLLECTION)
        (this.activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_VIEW, args)
    }

    override fun getTitleResId() = R.string.empty_string
    override fun getScreen() = NavigationHelper.Screen.WELCOME
    override fun getResultBundle(): Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(false)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.welcome_fragment, container, false)
        bindViews(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        val act = (this.activity as? MainBaseActivity)
        act?.let {
            it.hideToolbar()
            it.lockDrawerClosed()
        }
    }
}
