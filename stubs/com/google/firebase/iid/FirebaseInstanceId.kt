// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: a random id kept for the process.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {
    /**
     * A new id each process start, unlike Firebase, which keeps it across restarts.
     */
    val id: String = UUID.randomUUID().toString()

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
