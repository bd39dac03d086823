package tasklisteners

import com.google.android.gms.tasks.Task

/** Told of a task's result. */
fun interface SuccessListener {
    fun onSuccess(o: Any?)
}

/** Told of a task's failure. */
fun interface FailureListener {
    fun onFailure(e: Exception)
}

/** Told when a task has ended, either way. */
fun interface CompleteListener {
    fun onComplete(task: Task<*>)
}
