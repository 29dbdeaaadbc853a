/*
 * Finds a view by id in a plain Dialog, and can also be passed as a finder function.
 */
package viewbinding

import android.app.Dialog
import android.view.View

/**
 * Both invoke and findView give the same lookup.
 */
internal object DialogLookup : (Dialog, Int) -> View? {
  override fun invoke(dialog: Dialog, id: Int): View? {
    return findView(dialog, id)
  }

  fun findView(dialog: Dialog, id: Int): View? {
    return dialog.findViewById(id)
  }
}
