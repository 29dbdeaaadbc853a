/*
 * Finds a view by id in an AppCompatActivity; the object is also a function, so it can be passed
 * wherever a finder is expected.
 */
package viewbinding

import android.view.View
import androidx.appcompat.app.AppCompatActivity

internal object ActivityLookup : (AppCompatActivity, Int) -> View? {
  override fun invoke(activity: AppCompatActivity, id: Int): View? {
    return findView(activity, id)
  }

  fun findView(activity: AppCompatActivity, id: Int): View? {
    // Returns null when the activity has no view with this id.
    return activity.findViewById(id)
  }
}
