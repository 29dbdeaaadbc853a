/*
 * Finds a view by id in an AppCompatDialog; the object doubles as a (dialog, id) finder function.
 */
package viewbinding

import android.view.View
import androidx.appcompat.app.AppCompatDialog

internal object AppCompatLookup : (AppCompatDialog, Int) -> View? {
  override fun invoke(appCompat: AppCompatDialog, id: Int): View? {
    return findView(appCompat, id)
  }

  fun findView(appcompat: AppCompatDialog, id: Int): View? {
    // Returns null when the dialog has no view with this id.
    return appcompat.findViewById(id)
  }
}
