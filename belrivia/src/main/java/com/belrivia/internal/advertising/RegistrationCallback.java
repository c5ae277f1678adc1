/*
 * Notified after the manager stores a new user id or tracking flag.
 */
package com.belrivia.internal.advertising;

public interface RegistrationCallback {
    void onComplete();
}
