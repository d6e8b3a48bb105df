// Stand-in for Google Play services' Task, as the Firebase Cloud Messaging stand-in hands it out:
// its result is ready at once and goes to each success listener.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        listener.onSuccess(result)
        return this
    }
}
