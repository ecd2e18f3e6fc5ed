// Stand-in for the support library 27 annotation android.support.annotation.StringRes: marks an int
// as a string resource id (no checking here).
package android.support.annotation

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.LOCAL_VARIABLE)
annotation class StringRes
