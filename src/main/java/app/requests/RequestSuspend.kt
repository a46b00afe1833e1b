package app.requests

import kotlinx.coroutines.suspendCancellableCoroutine
import no.nordicsemi.android.ble.Request
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Enqueues the request and suspends until it is done; a failed or invalid request throws.
 * Unlike the blocking Request.await() it may be called from the main thread.
 */
suspend fun Request.suspend(): Unit = suspendCancellableCoroutine { continuation ->
    done { continuation.resume(Unit) }
        .fail { _, status -> continuation.resumeWithException(RequestFailedException(this, status)) }
        .invalid { continuation.resumeWithException(InvalidRequestException(this)) }
        .enqueue()
}
