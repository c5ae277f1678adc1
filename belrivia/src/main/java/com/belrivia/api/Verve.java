/*
 * Starts the SDK: it checks the arguments, fetches the shared initializer, and then works on a
 * background thread. That thread builds a session, registers it, and loads and initializes each
 * named module. If registration already has a result when the thread ends, it reports success to
 * the listener. Null arguments only log a warning and return, so no listener is ever called in
 * that case.
 */
package com.belrivia.api;

import android.content.Context;

import com.belrivia.internal.VerveInitializer;
import com.belrivia.internal.VerveSession;
import com.belrivia.internal.api.VerveModule;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class Verve {
  private static final Logger logger = Logger.getLogger("Verve");
  private static VerveInitializer initializer;

  private Verve() {
  }

  public static void initialize(Context context, String applicationID,
      String applicationSecret) {
    // Default options carry no listener, so no initialization callback fires on this path.
    initialize(context, applicationID, applicationSecret, new VerveOptions());
  }

  public static void initialize(final Context context,
      final String applicationID, final String applicationSecret,
      final VerveOptions options) {
    if (context == null || applicationID == null || applicationSecret == null) {
      logger.warning("Illegal arguments (arguments cannot be null)");
      return;
    }

    initializer = VerveInitializer.getInstance(context);
    Thread initializeThread = new Thread("sdk-initialize") {
      @Override
      public final void run() {
        // Each call replaces the session held by the singleton initializer, even if an earlier
        // call already set one.
        initializer.verveContext = new VerveSession(
            initializer.appContext, applicationID, applicationSecret,
            options);
        VerveSession session = initializer.verveContext;

        // register
        session.configurationManager.register();

        // load modules
        String[] moduleNames = session.moduleNames;
        List<VerveModule> moduleList = new ArrayList<VerveModule>();
        for (int i = 0; i < moduleNames.length; i++) {
          // Modules whose class can't be loaded or instantiated come back null and are skipped.
          VerveModule module = VerveSession.loadModule(moduleNames[i]);
          if (module != null) {
            module.initialize(session);
            moduleList.add(module);
          }
        }
        session.modules = moduleList;

        // check if we have a successful registration result
        if (session.configurationManager.getRegistration() != null) {
          session.notifyInitialized();
        }
      }
    };
    initializeThread.start();
  }
}
