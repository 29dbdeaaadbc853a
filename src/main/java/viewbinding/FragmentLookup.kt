/*
 * Finds a view by id inside a fragment's root view, and is also usable as a finder function.
 */
package viewbinding

import android.view.View
import androidx.fragment.app.Fragment

internal object FragmentLookup : (Fragment, Int) -> View? {
  override fun invoke(fragment: Fragment, id: Int): View? {
    return findView(fragment, id)
  }

  fun findView(fragment: Fragment, id: Int): View? {
    // The fragment's view must exist; otherwise the !! throws NullPointerException.
    return fragment.view!!.findViewById(id)
  }
}
