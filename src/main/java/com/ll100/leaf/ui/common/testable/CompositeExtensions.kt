/*
 * Extension and plain-function forms that all register a Disposable with a CompositeDisposable by
 * calling add on it.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun Disposable.addToComposite(composite: CompositeDisposable) {
  composite.add(this)
}

fun Disposable.addTo(composite: CompositeDisposable) = addToComposite(composite)

/**
 * Gives the JVM method its own name, distinct from the extension of the same Kotlin name.
 */
@JvmName("addDisposableToComposite")
fun addToComposite(disposable: Disposable, composite: CompositeDisposable) = disposable.addToComposite(composite)
