package app.metadata

/**
 * Helper object for obtaining version number from associated classes.
 */
object VersionFinder {
    val instance = this


    /**
     * When called with another object, it is [fun@VersionFinder.findVersion] with whatever the
     * instance's class was. Otherwise working the same.
     */
    fun findVersionOf(instance: Any): Int? {
        // Uses the runtime class, so a subclass's own annotation wins over its parent's.
        return findVersion(instance.javaClass)
    }

    /**
     * Returns a version number if found otherwise returns null. The version number is declared with
     * the [Version] annotation. If the given class has no annotation, the super class is checked
     * recursively for an annotation too.
     */
    fun findVersion(klass: Class<*>): Int? = when {
        // The nearest annotated class in the chain decides; annotations on interfaces are never
        // consulted.
        klass.isAnnotationPresent(Version::class.java) ->
            klass.getAnnotation(Version::class.java).value
        // Interfaces and Object have a null superclass, which ends the search with null.
        klass.superclass != null ->
            findVersion(klass.superclass)
        else -> null
    }
}
