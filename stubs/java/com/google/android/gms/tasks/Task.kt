// A plain stand-in for the sign-in service's task type (stubs/): only the members that
// FirebaseAuthSession calls. Every task is created complete, so a listener fires as it is added.
package com.google.android.gms.tasks

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> private constructor(private val result: T?, private val failure: Exception?) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (failure == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        failure?.let(listener::onFailure)
        return this
    }

    internal companion object {
        fun <T> succeeded(value: T): Task<T> = Task(value, null)
        fun <T> failed(error: Exception): Task<T> = Task(null, error)
    }
}
