/*
 * Picks the registration host: the staging host when ENVIRONMENT is staging, otherwise the
 * REGISTER_SERVER property or a built-in default.
 */
package com.belrivia.internal.http;

public final class RegistrationServer {

  public static String getRegistrationServer() {
    String host;
    if ("staging".equals(System.getProperty("ENVIRONMENT"))) {
      host = "https://registration-staging.sdk.example";
    } else {
      host = System.getProperty("REGISTER_SERVER","https://registration.sdk.example");
    }

    return host;
  }
}
