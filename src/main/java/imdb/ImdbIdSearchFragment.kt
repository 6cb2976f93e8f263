package imdb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

/**
 * The GET_IMDB_ID screen: the user enters the IMDb id of a movie or TV series (or pastes its IMDb
 * address), and the id goes back to the screen that opened this one with the mode it was opened in.
 */
class ImdbIdSearchFragment : ScreenFragment() {

    enum class ArgumentKey { Mode, Title }

    enum class Mode { GETTING_MOVIE_IMDB_ID, GETTING_TV_SERIES_IMDB_ID }

    enum class ResultKey { ImdbId, Mode }

    private val resultBundle = Bundle()

    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.GET_IMDB_ID

    override fun getTitleResId(): Int = arguments?.getInt(ArgumentKey.Title.name, R.string.imdb_id) ?: R.string.imdb_id

    // leaving without a chosen id (back) hands no result to the form below
    override fun getResultBundle(): Bundle? = resultBundle.takeIf { it.containsKey(ResultKey.ImdbId.name) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.imdb_id_search, container, false)
        val input = view.findViewById<EditText>(R.id.imdb_id_input)
        val error = view.findViewById<TextView>(R.id.imdb_id_error)
        view.findViewById<Button>(R.id.imdb_id_done).setOnClickListener {
            val imdbId = findImdbId(input.text.toString())
            if (imdbId == null) {
                error.visibility = View.VISIBLE
            } else {
                resultBundle.putString(ResultKey.ImdbId.name, imdbId)
                resultBundle.putSerializable(ResultKey.Mode.name, arguments?.getSerializable(ArgumentKey.Mode.name))
                (activity as? MainBaseActivity)?.onFragmentShown(this)
            }
        }
        return view
    }

    companion object {
        private val IMDB_ID = Regex("tt\\d{7,}")

        /** The IMDb id in the text ("tt" and at least seven digits), also inside an IMDb address. */
        fun findImdbId(text: String): String? = IMDB_ID.find(text.trim())?.value
    }
}
