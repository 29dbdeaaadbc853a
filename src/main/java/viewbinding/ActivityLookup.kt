package viewbinding

import android.view.View
import androidx.appcompat.app.c_2

/**
 * invoke forwards to findView. The lookup returns null when no view has the id.
 */
internal object ActivityLookup : (c_2, Int) -> View? {
  override fun invoke(activity: c_2, id: Int): View? {
    return findView(activity, id)
  }

  fun findView(activity: c_2, id: Int): View? {
    return activity.findViewById(id)
  }
}
