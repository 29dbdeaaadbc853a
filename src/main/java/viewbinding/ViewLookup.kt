/*
 * Finds a descendant view by id under a parent view, and can also be passed as a finder function.
 */
package viewbinding

import android.view.View

internal object ViewLookup : (View, Int) -> View? {
  override fun invoke(parent: View, id: Int): View? {
    return findView(parent, id)
  }

  fun findView(parent: View, id: Int): View? {
    // Returns null when no view under the parent has this id.
    return parent.findViewById(id)
  }
}
