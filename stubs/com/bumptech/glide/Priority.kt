// Stand-in for Glide 4's com.bumptech.glide.Priority: only the values this app names.
package com.bumptech.glide

enum class Priority {
    HIGH,
    NORMAL
}
