/*
 * Receives the outcome of one registration attempt: the parsed configuration on success, or an
 * error describing the failure.
 */
package com.belrivia.internal.registration;

import com.belrivia.api.VerveException;

public interface RegisterCallback {
    void onRegistered(RegistrationConfig registration);
    void onRegistrationFailed(VerveException error);
}
