// Stand-in for Glide 4's com.bumptech.glide.ListPreloader: only the provider interface the app implements.
package com.bumptech.glide

class ListPreloader private constructor() {

    interface PreloadModelProvider<U> {
        fun getPreloadItems(position: Int): List<U>

        fun getPreloadRequestBuilder(item: U): RequestBuilder<*>?
    }
}
