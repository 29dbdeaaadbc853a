/*
 * Annotation carrying an integer version that VersionFinder reads from classes.
 */
package app.metadata

@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
annotation class Version(val value: kotlin.Int)
