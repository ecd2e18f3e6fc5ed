// Stand-in for the support library 27 class android.support.media.ExifInterface: the framework
// android.media.ExifInterface (same constructor from a file path, same TAG_/ORIENTATION_ constants).
package android.support.media

typealias ExifInterface = android.media.ExifInterface
