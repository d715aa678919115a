// A plain stand-in for the sign-in service's task type (stubs/): only the members that
// FirebaseAuthSession calls. A task completes once, on any thread; a listener added after
// completion fires at once.
package com.google.android.gms.tasks

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor() {
    private var done = false
    private var result: T? = null
    private var failure: Exception? = null
    private val successListeners = mutableListOf<OnSuccessListener<T>>()
    private val failureListeners = mutableListOf<OnFailureListener>()

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        val fireNow = synchronized(this) {
            if (!done) successListeners += listener
            done && failure == null
        }
        @Suppress("UNCHECKED_CAST")
        if (fireNow) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        val fireNow = synchronized(this) {
            if (!done) failureListeners += listener
            if (done) failure else null
        }
        if (fireNow != null) listener.onFailure(fireNow)
        return this
    }

    internal fun complete(value: T?, error: Exception?) {
        val (onSuccess, onFailure) = synchronized(this) {
            check(!done) { "task already complete" }
            done = true
            result = value
            failure = error
            (successListeners.toList() to failureListeners.toList()).also {
                successListeners.clear(); failureListeners.clear()
            }
        }
        @Suppress("UNCHECKED_CAST")
        if (error == null) onSuccess.forEach { it.onSuccess(value as T) } else onFailure.forEach { it.onFailure(error) }
    }

    internal companion object {
        fun <T> succeeded(value: T): Task<T> = Task<T>().apply { complete(value, null) }
        fun <T> failed(error: Exception): Task<T> = Task<T>().apply { complete(null, error) }
    }
}
