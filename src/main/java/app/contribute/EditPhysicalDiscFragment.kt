/*
 * A screen that edits one MovieRelease disc, which arrives in the arguments together with its list
 * position. bindViews reads both arguments and fills a name field and three checkboxes from the
 * disc. The Done menu item calls saveDisc, which writes the widgets back onto that same disc
 * object, stores the disc and position in savedState, and then calls the hosting
 * MainBaseActivity's onFragmentShown. getResultBundle hands out savedState, so it stays empty
 * until Done is pressed.
 */
package app.contribute

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import app.movies.MovieRelease
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

class EditPhysicalDiscFragment : ScreenFragment() {

  private var nameEditText: EditText? = null
  private var doubleSidedCheckBox: CheckBox? = null
  private var bonusDiscCheckBox: CheckBox? = null
  private var digitalCopyCheckBox: CheckBox? = null
  private var disc: MovieRelease? = null
  private var position: Int? = null

  private val savedState = Bundle()

  override fun getTitleResId(): Int = R.string.empty_string

  override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.EDIT_PHYSICAL_DISC_FRAGMENT

  override fun getResultBundle(): Bundle = savedState

  /**
   * The enum names serve as Bundle keys: ArgumentKey for what the caller passes in, and StateKey
   * for the result read through getResultBundle.
   */
  enum class ArgumentKey {
    Disc, Position
  }

  enum class StateKey {
    Disc, Position
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setHasOptionsMenu(true)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val fragmentView = inflater.inflate(R.layout.contribute_discs_disc, container, false)

    bindViews(fragmentView)

    return fragmentView
  }

  private fun bindViews(view: View) {
    // The Disc argument is required, because the !! uses below throw if it is absent. getInt gives
    // 0 when only the Position key is missing, but position becomes null when there are no
    // arguments at all, and saveDisc's position!! then throws.
    disc = arguments?.getSerializable(ArgumentKey.Disc.name) as MovieRelease?
    position = arguments?.getInt(ArgumentKey.Position.name)

    nameEditText = view.findViewById(R.id.name) as EditText
    nameEditText?.addTextChangedListener(EmptyTextWatcher())
    nameEditText?.setText(disc!!.name)
    nameEditText?.requestFocus()
    doubleSidedCheckBox = view.findViewById(R.id.double_sided)
    bonusDiscCheckBox = view.findViewById(R.id.bonus_disc)
    digitalCopyCheckBox = view.findViewById(R.id.digital_copy)

    // The pairing is double-sided to isHidden, bonus disc to isEnabled and digital copy to
    // isLocked. saveDisc writes back through the same three properties, so both places must change
    // together.
    doubleSidedCheckBox?.isChecked = disc!!.isHidden
    bonusDiscCheckBox?.isChecked = disc!!.isEnabled
    digitalCopyCheckBox?.isChecked = disc!!.isLocked
  }

  override fun onPrepareOptionsMenu(menu: Menu) {
    super.onPrepareOptionsMenu(menu)

    if (activity == null) {
      return
    }

    // Clearing first means only the Done item remains, whatever was added before, on every prepare
    // pass.
    menu.clear()

    val menuItem = menu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE,
        getString(R.string.done))
    menuItem
        .setOnMenuItemClickListener {
          saveDisc()
          true
        }
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
  }

  private fun saveDisc() {
    // The old name is kept only when the field or its text is null; an emptied field still sets an
    // empty name.
    disc!!.name = nameEditText?.text?.toString() ?: disc!!.name
    disc!!.isHidden = doubleSidedCheckBox != null && doubleSidedCheckBox!!.isChecked
    disc!!.isEnabled = bonusDiscCheckBox != null && bonusDiscCheckBox!!.isChecked
    disc!!.isLocked = digitalCopyCheckBox != null && digitalCopyCheckBox!!.isChecked

    savedState.putSerializable(StateKey.Disc.name, disc)
    savedState.putInt(StateKey.Position.name, position!!)

    // savedState is filled before this call, so anything that reads getResultBundle from here
    // already sees the edited disc.
    val mainBaseActivity = activity as? MainBaseActivity
    mainBaseActivity?.onFragmentShown(this)
  }

  private class EmptyTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {

    }
  }

}
