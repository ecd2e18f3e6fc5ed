// Stand-in for Glide 4's com.bumptech.glide.load.DataSource: the stand-in loads only from the device.
package com.bumptech.glide.load

enum class DataSource {
    LOCAL
}
