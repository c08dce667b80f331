/*
 * Stand-in for React Native (react-android), whose runtime is native and cannot load on the JVM:
 * only the members that EldaLin calls, and what a host does to join them.
 */
package com.facebook.react.modules.network;

import android.content.Context;

import okhttp3.OkHttpClient;

/** Builds the network module's HTTP client, through the application's factory when one is set. */
public final class OkHttpClientProvider {

  private static OkHttpClientFactory factory;
  private static OkHttpClient client;

  private OkHttpClientProvider() {}

  /** A new factory drops the client built by the previous one. */
  public static synchronized void setOkHttpClientFactory(OkHttpClientFactory newFactory) {
    factory = newFactory;
    client = null;
  }

  public static synchronized OkHttpClient getOkHttpClient() {
    if (client == null) {
      client = factory != null ? factory.createNewNetworkModuleClient()
          : createClientBuilder(null).build();
    }
    return client;
  }

  public static OkHttpClient.Builder createClientBuilder(Context context) {
    return new OkHttpClient.Builder();
  }
}
