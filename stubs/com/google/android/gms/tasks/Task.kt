// Stand-in for Google Play services' Task: a finished result or failure, told to its listeners.
package com.google.android.gms.tasks

class Task<T>(private val result: T, private val error: Exception? = null) {
  /**
   * Runs the listener now; Play services posts it to the main thread.
   */
  fun addOnSuccessListener(listener: (T) -> Unit) = apply { if (error == null) listener(result) }

  fun addOnFailureListener(listener: (Exception) -> Unit) = apply { error?.let(listener) }
}
