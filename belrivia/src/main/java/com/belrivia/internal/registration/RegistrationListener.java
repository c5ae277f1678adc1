/*
 * Tells a higher layer that registration finished or failed. Unlike RegisterCallback, it carries
 * no configuration.
 */
package com.belrivia.internal.registration;

import com.belrivia.api.VerveException;

public interface RegistrationListener {
    void onRegistered();

    void onRegistrationFailed(VerveException e);
}
