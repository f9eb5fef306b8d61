// Stand-in for Firebase's instance id (served, but its push token needs Google's servers, which
// cannot be had here): the members the app calls. The token is made once per process.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {
    val token: String? = UUID.randomUUID().toString().replace("-", "")

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
