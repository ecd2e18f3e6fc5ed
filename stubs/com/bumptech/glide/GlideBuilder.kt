// Stand-in for Glide 4's com.bumptech.glide.GlideBuilder: the app sets no option on it, so it has no members.
package com.bumptech.glide

class GlideBuilder
