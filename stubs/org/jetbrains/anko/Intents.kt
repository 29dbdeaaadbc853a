// Stand-in for Anko Commons (not served): the intent, bundle and dimension helpers the app calls,
// written on the Android framework.
package org.jetbrains.anko

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
  AnkoInternals.createIntent(this, T::class.java, params)

inline fun <reified T : Any> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent =
  AnkoInternals.createIntent(requireActivity(), T::class.java, params)

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
  startActivity(AnkoInternals.createIntent(this, T::class.java, params))

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
  startActivity(AnkoInternals.createIntent(requireActivity(), T::class.java, params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
  startActivityForResult(AnkoInternals.createIntent(this, T::class.java, params), requestCode)

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
  startActivityForResult(AnkoInternals.createIntent(requireActivity(), T::class.java, params), requestCode)

fun bundleOf(vararg params: Pair<String, Any?>): Bundle {
  val intent = Intent()
  AnkoInternals.fillIntentArguments(intent, params)
  return intent.extras ?: Bundle()
}

fun Context.dip(value: Int): Int =
  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

fun View.dip(value: Int): Int = context.dip(value)

fun Fragment.dip(value: Int): Int = requireActivity().dip(value)

fun Context.px2dip(px: Int): Float = px.toFloat() / resources.displayMetrics.density

inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

fun Context.browse(url: String, newTask: Boolean = false): Boolean {
  return try {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (newTask) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent)
    true
  } catch (e: ActivityNotFoundException) {
    false
  }
}

fun Context.email(email: String, subject: String = "", text: String = ""): Boolean {
  // The address goes in the mailto Uri here; Anko leaves the Uri as a bare mailto: and puts the
  // address in EXTRA_EMAIL.
  val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
  if (subject.isNotEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
  if (text.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text)
  if (intent.resolveActivity(packageManager) == null) {
    return false
  }
  startActivity(intent)
  return true
}
