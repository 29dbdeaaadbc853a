package viewbinding

import android.app.Dialog
import android.view.View
import androidx.appcompat.app.b_2
import androidx.appcompat.app.c_2
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> c_2.bindOptionalView(id: Int): ReadOnlyProperty<c_2, V?> {
  return lazyOptionalView(id, ::activityFinder)
}

fun <V : View> Fragment.bindOptionalView(id: Int): ReadOnlyProperty<Fragment, V?> {
  return lazyOptionalView(id, ::fragmentFinder)
}

fun <V : View> c_2.bindView(id: Int): ReadOnlyProperty<c_2, V> {
  return lazyView(id, ::activityFinder)
}

fun <V : View> b_2.bindView(id: Int): ReadOnlyProperty<b_2, V> {
  return lazyView(id, ::appCompatFinder)
}

fun <V : View> Dialog.bindView(id: Int): ReadOnlyProperty<Dialog, V> {
  return lazyView(id, ::dialogFinder)
}

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> {
  return lazyView(id, ::viewFinder)
}

/**
 * Needs the fragment's view to exist when the property is first read.
 */
fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> {
  return lazyView(id, ::fragmentFinder)
}

private fun activityFinder(activity: c_2, id: Int) =
    ActivityLookup.findView(activity, id)

private fun appCompatFinder(appCompat: b_2, id: Int) =
    AppCompatLookup.findView(appCompat, id)

private fun dialogFinder(dialog: Dialog, id: Int) =
    DialogLookup.findView(dialog, id)

private fun viewFinder(parent: View, id: Int) =
    ViewLookup.findView(parent, id)

private fun fragmentFinder(fragment: Fragment, id: Int) =
    FragmentLookup.findView(fragment, id)

/**
 * Yields null when the id is absent. The cast to V is unchecked, so a wrong view type fails only
 * where the value is used.
 */
private fun <T, V : View> lazyOptionalView(
  id: Int,

  finder: T.(Int) -> View?
) = LazyViewProperty { t: T, desc: KProperty<*> -> t.finder(id) as V? }

/**
 * The lookup runs on first read, not at declaration. A missing id throws IllegalStateException
 * naming the id and the property.
 */
private fun <T, V : View> lazyView(
  id: Int,

  finder: T.(Int) -> View?
) = LazyViewProperty { t: T, desc: KProperty<*> -> (t.finder(id) ?: throwViewNotFound(id, desc)) as V }

private fun throwViewNotFound(id: Int, property: KProperty<*>): Nothing =
    throw IllegalStateException("View ID $id for '${property.name}' not found.")
