/*
 * Shows a bare splash layout with an empty title and no options menu. While it is resumed, the
 * host activity hides its toolbar and keeps the drawer locked closed.
 */
package app.startup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

class SplashFragment : ScreenFragment() {
	
	override fun getTitleResId(): Int {
		return R.string.empty_string
	}

	override fun getScreen(): NavigationHelper.Screen { 
		return NavigationHelper.Screen.SPLASH
	}

	override fun getArgumentsBundle(): Bundle? {
		return null
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// False here means the activity never asks this fragment for menu items.
		setHasOptionsMenu(false)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.splash_fragment, container, false)
	}

	override fun onResume() {
		super.onResume()
		(activity as? MainBaseActivity)?.let {
			it.hideToolbar()
			it.lockDrawerClosed()
		}
	}
}
