package viewbinding

import android.view.View
import androidx.appcompat.app.b_2

/**
 * invoke forwards to findView. The lookup returns null when no view has the id.
 */
internal object AppCompatLookup : (b_2, Int) -> View? {
  override fun invoke(appCompat: b_2, id: Int): View? {
    return findView(appCompat, id)
  }

  fun findView(appcompat: b_2, id: Int): View? {
    return appcompat.findViewById(id)
  }
}
