/*
 * Represents a call's outcome as one untyped value, where only a FailedResult instance marks
 * failure and anything else, null included, is a success. The inline onSuccess, onFailure and fold
 * helpers all take their branch from that test through exceptionOf, so Result.success(null) runs
 * the success path. Ok serves as the success value of calls that return nothing.
 */
package core

/**
 * The outcome of a call, shared by the Kotlin and Java code: [value] holds the success value, or a
 * [FailedResult] when the call failed.
 */
class Result<out T>(@JvmField val value: Any?) {
    val isSuccess: Boolean get() = value !is FailedResult

    fun exceptionOrNull(): Throwable? = exceptionOf(value)

    @Suppress("UNCHECKED_CAST")
    inline fun onSuccess(action: (T) -> Unit): Result<T> {
        // The cast to T is unchecked and erased, so it cannot throw here; a wrong T shows up only
        // where the action uses the value.
        if (isSuccess) action(value as T)
        return this
    }

    inline fun onFailure(action: (Throwable) -> Unit): Result<T> {
        // exceptionOrNull is null exactly on success, so the action runs only on failure; both
        // helpers return this so calls can be chained.
        exceptionOrNull()?.let(action)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <R> fold(onSuccess: (T) -> R, onFailure: (Throwable) -> R): R {
        val error = exceptionOrNull()
        // Exactly one branch runs: a Result wrapping FailedResult(IOException) returns onFailure
        // with that IOException.
        return if (error == null) onSuccess(value as T) else onFailure(error)
    }

    companion object {
        fun <T> success(value: T): Result<T> = Result(value)

        fun <T> failure(exception: Throwable): Result<T> = Result(FailedResult(exception))

        /** The exception a [FailedResult] holds, or null for any other value. */
        @JvmStatic
        fun exceptionOf(value: Any?): Throwable? = (value as? FailedResult)?.exception
    }
}

/** The failed side of a [Result]. */
class FailedResult(@JvmField val exception: Throwable) {
    override fun toString(): String = "Failure($exception)"
}

/** The value of a call that returns nothing. */
object Ok {
    override fun toString(): String = "Ok"
}
