/*
 * Edits a yes/no value for the IS_BLU_RAY_3D field with one checkbox. bindViews finds the box in
 * the layout from getLayoutRes, and each toggle asks the owning fragment, if it is still
 * reachable, to tint its menu title on or off. toData reads the box into a MissingDataItem.
 */
package app.contribute

import android.content.Context
import android.view.View
import android.widget.CheckBox
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.ContributionField
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class BluRay3DEditView(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>)
    : ContributeEditor(context, fragmentWeakRef, ContributionField.IS_BLU_RAY_3D) {

  private var blurayCheckBox: CheckBox? = null

  override fun toData(): MissingDataItem {
      val item = MissingDataItem()
      // The answer travels in coverPath as the text "True" or "False", and a box that was never
      // bound gives "False".
      item.coverPath = if (blurayCheckBox != null && blurayCheckBox!!.isChecked) "True" else "False"
      return item
    }

  override fun getLayoutRes(): Int =
    R.layout.contribute_is_blu_ray_3d

  override fun bindViews(editorView: View) {
    blurayCheckBox = editorView.findViewById(R.id.is_blu_ray_3d) as CheckBox?
    blurayCheckBox?.setOnCheckedChangeListener { compoundButton, b ->
      if (b) {
        fragmentRef.get()?.tintMenuTitle(true)
      } else {
        fragmentRef.get()?.tintMenuTitle(false)
      }
    }
  }

}
