/*
 * Stand-in for the device's credential provider (Google sign-in on a phone), which is not rebuilt:
 * android.credentials.CredentialManager answers getCredential as a phone with no Google account
 * does, with no credential. A test may hand it one other answer first. Registered in
 * src/test/resources/robolectric.properties for the tests and the start.
 */
package stubs

import android.content.Context
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    protected fun getCredential(context: Context, request: GetCredentialRequest,
                                cancellationSignal: CancellationSignal?, executor: Executor,
                                callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        val a = answer ?: GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL)
        answer = null
        executor.execute {
            if (a is GetCredentialResponse) callback.onResult(a)
            else callback.onError(a as GetCredentialException)
        }
    }

    companion object {
        /** The next answer: a GetCredentialResponse or a GetCredentialException. */
        var answer: Any? = null
    }
}
