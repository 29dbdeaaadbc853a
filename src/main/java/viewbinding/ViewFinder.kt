/*
 * Provides bindView and bindOptionalView extensions that return lazy read-only delegates for views
 * found by id. Each extension picks a private finder for its receiver type, and that finder
 * forwards to the matching lookup object. lazyView or lazyOptionalView then wraps the finder in a
 * LazyViewProperty, so the lookup runs on the first property read and its result is kept. bindView
 * throws when the id is missing, while bindOptionalView yields null.
 */
package viewbinding

import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Optional binding is offered only for activities and fragments; a missing view reads as null, and
 * that null stays cached.
 */
fun <V : View> AppCompatActivity.bindOptionalView(id: Int): ReadOnlyProperty<AppCompatActivity, V?> {
  return lazyOptionalView(id, ::activityFinder)
}

fun <V : View> Fragment.bindOptionalView(id: Int): ReadOnlyProperty<Fragment, V?> {
  return lazyOptionalView(id, ::fragmentFinder)
}

fun <V : View> AppCompatActivity.bindView(id: Int): ReadOnlyProperty<AppCompatActivity, V> {
  return lazyView(id, ::activityFinder)
}

fun <V : View> AppCompatDialog.bindView(id: Int): ReadOnlyProperty<AppCompatDialog, V> {
  return lazyView(id, ::appCompatFinder)
}

fun <V : View> Dialog.bindView(id: Int): ReadOnlyProperty<Dialog, V> {
  return lazyView(id, ::dialogFinder)
}

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> {
  return lazyView(id, ::viewFinder)
}

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> {
  return lazyView(id, ::fragmentFinder)
}

/**
 * References to these two-argument functions fit the T.(Int) -> View? finder parameter, because a
 * function type with a receiver accepts the receiver as its first argument.
 */
private fun activityFinder(activity: AppCompatActivity, id: Int) =
    ActivityLookup.findView(activity, id)

private fun appCompatFinder(appCompat: AppCompatDialog, id: Int) =
    AppCompatLookup.findView(appCompat, id)

private fun dialogFinder(dialog: Dialog, id: Int) =
    DialogLookup.findView(dialog, id)

private fun viewFinder(parent: View, id: Int) =
    ViewLookup.findView(parent, id)

private fun fragmentFinder(fragment: Fragment, id: Int) =
    FragmentLookup.findView(fragment, id)

private fun <T, V : View> lazyOptionalView(
  id: Int,

  finder: T.(Int) -> View?
) = LazyViewProperty { t: T, desc: KProperty<*> -> t.finder(id) as V? }

/**
 * A missing view ends in throwViewNotFound rather than in a null result.
 */
private fun <T, V : View> lazyView(
  id: Int,

  finder: T.(Int) -> View?
) = LazyViewProperty { t: T, desc: KProperty<*> -> (t.finder(id) ?: throwViewNotFound(id, desc)) as V }

/**
 * For example, id 5 on property title gives the message "View ID 5 for 'title' not found.".
 */
private fun throwViewNotFound(id: Int, property: KProperty<*>): Nothing =
    throw IllegalStateException("View ID $id for '${property.name}' not found.")
