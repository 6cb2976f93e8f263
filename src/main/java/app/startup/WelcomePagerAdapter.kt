/*
 * Supplies a fixed set of five welcome pages to a ViewPager. Page 2 binds the country and language
 * pickers, page 4 binds the theme options, and page 5 binds the get-started button. Every choice
 * is written at once to AppSettings. Theme changes set a one-time preference flag and ask the
 * activity to reload the collection fragment, and get-started ends the guide. The owning fragment
 * is held only weakly, so each use goes through get() and does nothing once that fragment has been
 * collected.
 */
package app.startup

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.api.ApiCall
import app.api.ApiEndpoint
import app.collection.CollectionPresenter
import app.database.ListState
import app.movies.Country
import app.movies.Language
import settings.OneTimeFlag
import settings.BoxSetsPreferenceKey
import app.ui.NavigationHelper
import settings.AppSettings
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import ui.dialogs.DialogHelper
import java.lang.ref.WeakReference

class WelcomePagerAdapter(private val fragmentWeakRef: WeakReference<WelcomeFragment>) : PagerAdapter() {
	override fun getCount(): Int {
		return 5
	}

	override fun isViewFromObject(view: View, o: Any): Boolean {
		// instantiateItem returns the page view itself as its key, so an identity check is enough.
		return view === o
	}

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		var retval: View?
		val inflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		
		when (position) {
			0 -> {
				retval = inflater.inflate(R.layout.welcome_page1, container, false)
			}
			1 -> {
				retval = inflater.inflate(R.layout.welcome_page2, container, false)
				bindSpinners(retval!!)
			}
			2 -> {
				retval = inflater.inflate(R.layout.welcome_page3, container, false)
			}
			3 -> {
				retval = inflater.inflate(R.layout.welcome_page4, container, false)
				bindThemeOptions(retval!!)
			}
			4 -> {
				retval = inflater.inflate(R.layout.welcome_page5, container, false)
				bindGetStartedPage(retval!!)
			}
			else -> {
				TODO("No more welcome pages")
			}
		}
		
		// Each page is set to fill the pager in both directions.
		retval!!.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
		
		// The page is added to the container here, and destroyItem removes the same view.
		container.addView(retval)
		
		return retval 
	}

	private fun bindSpinners(rootView: View) {
		// Country
		val countrySpinner = rootView.findViewById<TextView>(R.id.country_spinner)
		// If the fragment is gone, the context is null and the label is set to null, which leaves
		// it blank.
		countrySpinner.text = fragmentWeakRef.get()?.context?.getString(AppSettings.getCountry().nameResId)
		countrySpinner.setOnClickListener { view -> onCountryClick(countrySpinner, view) }
		
		// Language
		val languageSpinner = rootView.findViewById<TextView>(R.id.language_spinner)
		languageSpinner.text = Language.getDisplayName(fragmentWeakRef.get()?.context, AppSettings.getLanguage())
		languageSpinner.setOnClickListener { view -> onLanguageClick(languageSpinner, view) }
	}
	
	private fun onCountryClick(textView: TextView, view: View) {
		// The picked country is saved right away and shown on the tapped label.
		DialogHelper.showCountryParentalDropDown(fragmentWeakRef.get()?.context, AppSettings.getCountry(), false) { c -> onCountrySelected(textView, c) }
	}

	private fun onCountrySelected(textView: TextView, country: Country) {
		AppSettings.setCountry(country)
		textView.text = fragmentWeakRef.get()?.context?.getString(country.nameResId)
	}
	
	private fun onLanguageClick(textView: TextView, view: View) {
		// As with country, the chosen language is saved as soon as it is picked.
		DialogHelper.showLanguageFilterDropDown(fragmentWeakRef.get()?.context, AppSettings.getLanguage(), false) { l -> onLanguageSelected(textView, l) }
	}

	private fun onLanguageSelected(textView: TextView, language: Language) {
		AppSettings.setLanguage(language)
		textView.text = Language.getDisplayName(fragmentWeakRef.get()?.context, language)
	}
	
	private fun bindThemeOptions(rootView: View) {
		// The initial state follows the saved setting: while the system theme is followed, black
		// and white are disabled and covered.
		if (AppSettings.isSystemTheme()) {
			rootView.findViewById<CheckBox>(R.id.use_system_theme_checkbox).isChecked = true
			rootView?.findViewById<TextView>(R.id.black)?.isEnabled = false
			rootView?.findViewById<TextView>(R.id.white)?.isEnabled = false
			rootView?.findViewById<View>(R.id.theme_buttons_cover)?.setVisibility(View.VISIBLE)
		}
		else {
			rootView?.findViewById<TextView>(R.id.black)?.setEnabled(true)
			rootView?.findViewById<TextView>(R.id.white)?.setEnabled(true)
			rootView?.findViewById<View>(R.id.theme_buttons_cover)?.setVisibility(View.GONE)
		}
		
		rootView?.findViewById<LinearLayout>(R.id.use_system_theme_container)?.setOnClickListener { view -> onSystemThemeRowClick(rootView, view) }
		rootView?.findViewById<TextView>(R.id.black)?.setOnClickListener { view -> onBlackThemeSelected(view) }
		rootView.findViewById<TextView>(R.id.white).setOnClickListener { view -> onWhiteThemeSelected(view) }
	}

	/**
	 * The click arrives on the row container, and the checkbox is found inside it, so tapping
	 * anywhere on the row toggles it. The enable and cover logic repeats the one in
	 * bindThemeOptions.
	 */
	private fun onSystemThemeRowClick(rootView: View, view: View) {
		val checkBox = view!!.findViewById<CheckBox>(R.id.use_system_theme_checkbox)!!
		checkBox.isChecked = !checkBox.isChecked
		if (checkBox.isChecked) {
			rootView?.findViewById<TextView>(R.id.black)?.setEnabled(false)
			rootView?.findViewById<TextView>(R.id.white)?.setEnabled(false)
			rootView?.findViewById<View>(R.id.theme_buttons_cover)?.setVisibility(View.VISIBLE)
		}
		else {
			rootView?.findViewById<TextView>(R.id.black)?.setEnabled(true)
			rootView?.findViewById<TextView>(R.id.white)?.setEnabled(true)
			rootView?.findViewById<View>(R.id.theme_buttons_cover)?.setVisibility(View.GONE)
		}
		val appSession = AppSettings
		// The mode is read before the preference is written and read again after, to find out
		// whether following the system changed the theme in effect.
		val themeModeBefore = appSession.getThemeMode()
		appSession.getPreferences()?.edit()?.putBoolean(BoxSetsPreferenceKey.UseSystemApplicationTheme.name, checkBox.isChecked)?.commit()
		// Recreate only when following the system theme changes the active theme
		if (checkBox.isChecked && appSession.getThemeMode() != themeModeBefore) {
			// The flag is written with commit, which writes synchronously, before the reload is
			// asked for. Unchecking the box never triggers a reload.
			appSession.getPreferences()?.edit()?.putBoolean(OneTimeFlag.RECREATING_ACTIVITY_FROM_WELCOME_PAGE_TO_CHANGE_THEME.name, true)?.commit()
			(fragmentWeakRef.get()?.activity as? MainBaseActivity)?.reloadCollectionFragment()
		}
	}
	
	private fun onBlackThemeSelected(view: View) {
		// An explicit choice always sets the flag and reloads, even when the chosen mode is
		// already active.
		AppSettings.setThemeMode(AppSettings.ThemeMode.BLACK)
		AppSettings.getPreferences()?.edit()?.putBoolean(OneTimeFlag.RECREATING_ACTIVITY_FROM_WELCOME_PAGE_TO_CHANGE_THEME.name, true)?.commit()
		
		(fragmentWeakRef.get()?.activity as? MainBaseActivity)?.reloadCollectionFragment()
	}
	
	private fun onWhiteThemeSelected(view: View) {
		AppSettings.setThemeMode(AppSettings.ThemeMode.WHITE)
		AppSettings.getPreferences()?.edit()?.putBoolean(OneTimeFlag.RECREATING_ACTIVITY_FROM_WELCOME_PAGE_TO_CHANGE_THEME.name, true)?.commit()
		
		(fragmentWeakRef.get()?.activity as? MainBaseActivity)?.reloadCollectionFragment()
	}

	private fun bindGetStartedPage(rootView: View) {
		rootView.findViewById<View>(R.id.get_started).setOnClickListener { view -> onGetStartedClick(view) }
	}

	private fun onGetStartedClick(view: View) {
		// apply writes in the background. Once ShowWelcome is false, it stays false after this
		// tap.
		AppSettings.getPreferences()?.edit()?.putBoolean("ShowWelcome", false)?.apply()
		// This reports the GuideCompleted event without waiting for or handling a result.
		val apiCall = ApiCall(ApiEndpoint.RegisterUserEvent)
		apiCall.addParam("event", "GuideCompleted")
		apiCall.executeAsync(null)
		
		val params = Bundle()
		// These arguments tell the collection screen that the app has just launched and that it
		// should show the regular collection.
		params.putBoolean(CollectionPresenter.LaunchReason.ApplicationJustLaunched.name, true)
		params.putSerializable(CollectionPresenter.LaunchReason.CollectionKind.name, ListState.CollectionKind.REGULAR_COLLECTION)
		(fragmentWeakRef.get()?.activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_VIEW, params)
	}

	override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
		// This removes the view that instantiateItem added for this position.
		container.removeView(`object` as View)
	}
}
