/*
 * Implements a read-only delegate that computes its value once from the owner and property, then
 * returns that cached result on every later read.
 */
package viewbinding

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// Runs the initializer on first access and caches its result.
internal class LazyViewProperty<T, V> internal constructor(private val initializer : (T, KProperty<*>) -> V ) : ReadOnlyProperty<T, V> {
  /**
   * A private sentinel marks the unset state, so an initializer that returns null is cached
   * instead of being run again.
   */
  private object Uninitialized

  private var value: Any? = Uninitialized

  override fun getValue(thisRef: T, property: KProperty<*>): V {
    if (value == Uninitialized) {
      value = initializer(thisRef, property)
    }
    @Suppress("UNCHECKED_CAST")
    return value as V
  }
}
