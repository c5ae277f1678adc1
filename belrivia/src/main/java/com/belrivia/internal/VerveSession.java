/*
 * Holds per-initialization state shared with modules: credentials, options, preference storage,
 * the advertising-ID store, the registration manager and the event logger, all built in the
 * constructor. The registration manager receives the session both as its context and as its
 * listener, so results come back through onRegistered and onRegistrationFailed. Success goes first
 * to every loaded module and then to the caller's listener, while failure goes straight to the
 * listener. Both callbacks are posted to the main thread, and an atomic flag lets the success
 * callback fire at most once per session.
 */
package com.belrivia.internal;

import android.content.Context;
import android.os.Handler;

import com.belrivia.api.VerveException;
import com.belrivia.api.VerveOptions;
import com.belrivia.internal.advertising.AdvertisingIdManager;
import com.belrivia.internal.advertising.RegistrationCallback;
import com.belrivia.internal.eventlog.EventLogger;
import com.belrivia.internal.api.Configuration;
import com.belrivia.internal.api.VerveContext;
import com.belrivia.internal.api.VerveModule;
import com.belrivia.internal.api.events.EventLogManager;
import com.belrivia.internal.registration.RegistrationListener;
import com.belrivia.internal.registration.RegistrationManager;
import com.belrivia.internal.prefs.VervePreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VerveSession implements VerveContext,
    RegistrationListener {
  private final Context context;
  private final String applicationId;
  private final String applicationSecret;
  private final VerveOptions options;
  /**
   * Fully qualified class names tried in order by loadModule; any class not present at runtime is
   * skipped.
   */
  public final String[] moduleNames = new String[] { "com.belrivia.roam.internal.RoamModule",
      "com.belrivia.ad.module.AdModule"
  };
  private final AdvertisingIdManager identityStore;
  private final VervePreferences storage;
  private final EventLogManager eventLogManager;
  public final RegistrationManager configurationManager;

  public List<VerveModule> modules = new ArrayList<VerveModule>();
  private AtomicBoolean initialized = new AtomicBoolean();

  public VerveSession(Context context, String applicationId,
      String applicationSecret, VerveOptions options) {
    this.context = context;
    this.applicationId = applicationId;
    this.applicationSecret = applicationSecret;
    this.options = options;

    storage = new VervePreferences(context);

    identityStore = new AdvertisingIdManager(context, storage,
        new RegistrationCallback() {
          @Override
          public void onComplete() {
            // The anonymous callback reads configurationManager when it runs, not when it is
            // created, so it sees the field assigned below.
            configurationManager.invalidate();
          }
        });

    // Passes this twice: once as the context that supplies credentials and once as the listener
    // for registration outcomes.
    configurationManager =
        new RegistrationManager(this, identityStore, storage, this);

    eventLogManager = new EventLogger(this, identityStore);
  }

  @Override
  public Context getContext() {
    return context;
  }

  @Override
  public String getApplicationID() {
    return applicationId;
  }

  @Override
  public String getApplicationSecret() {
    return applicationSecret;
  }

  /**
   * Returns null when there is no manager or no registration result yet; otherwise returns the
   * roam part of that result. getAdConfiguration works the same way for the ad part.
   */
  public final Configuration getRoamConfiguration() {
    if (null == configurationManager) {
      return null;
    }

    if (configurationManager.getRegistration() == null) {
      return null;
    }

    return configurationManager.getRegistration().roamConfiguration;
  }

  public final Configuration getAdConfiguration() {
    if (null == configurationManager) {
      return null;
    }

    if (configurationManager.getRegistration() == null) {
      return null;
    }
    return configurationManager.getRegistration().adConfiguration;
  }

  public final void invalidateConfigurationData() {
    configurationManager.invalidate();
  }

  public final EventLogManager getEventLogManager() {
    return eventLogManager;
  }

  @Override
  public final void onRegistered() {
    // Modules hear about the fetched configuration before the app's listener is notified.
    for (VerveModule module : this.modules) {
      module.onDidFetchConfiguration();
    }
    notifyInitialized();
  }

  @Override
  public final void onRegistrationFailed(final VerveException exception) {
    // Failure has no once-only guard, so each failed attempt reaches the listener.
    if (this.options != null
        && this.options.getInitializationListener() != null) {
      // Posting to the main looper makes the listener run on the UI thread, whatever thread
      // reported the outcome.
      new Handler(this.getContext().getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          VerveSession.this.options.getInitializationListener()
              .failedToInitialize(exception);
        }
      });
    }
  }

  public void notifyInitialized() {
    // Cheap early exit; the compareAndSet below is what guarantees a single callback when two
    // callers race.
    if (this.initialized.get()) {
      // Already called listener
      return;
    }
    // The flag flips to true even when there is no listener, so a listener added afterward is
    // never told of success.
    if (this.initialized.compareAndSet(false, true) && this.options != null
        && this.options.getInitializationListener() != null) {
      new Handler(this.getContext().getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          VerveSession.this.options.getInitializationListener()
              .initialized(VerveSession.this.options);
        }
      });
    }
  }

  /**
   * Reflection needs a public no-arg constructor; any exception, including a missing class or one
   * that isn't a VerveModule, yields null.
   */
  public static VerveModule loadModule(String className) {
    VerveModule module = null;
    try {
      Class<?> moduleClass = Class.forName(className);
      module = (VerveModule) moduleClass.newInstance();
    } catch (Exception ignore) {
    }
    return module;
  }
}
