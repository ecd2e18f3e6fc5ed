// Stand-in for Glide 4's com.bumptech.glide.load.engine.DiskCacheStrategy: the value this app names.
// The stand-in keeps no disk cache, so the strategy changes nothing.
package com.bumptech.glide.load.engine

enum class DiskCacheStrategy {
    RESOURCE
}
