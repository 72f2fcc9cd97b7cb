/*
 * Dagger factory for SessionStore that takes a Context and a Json from its providers and passes
 * them to the constructor.
 */
package com.zenderix.android.core.security;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

public final class SessionStore_Factory implements Factory<SessionStore> {
  private final Provider<Context> contextProvider;

  private final Provider<Json> jsonProvider;

  public SessionStore_Factory(Provider<Context> contextProvider, Provider<Json> jsonProvider) {
    this.contextProvider = contextProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public SessionStore get() {
    // Both providers are resolved on each call, so every get() builds a new SessionStore.
    return newInstance(contextProvider.get(), jsonProvider.get());
  }

  public static SessionStore_Factory create(Provider<Context> contextProvider,
      Provider<Json> jsonProvider) {
    return new SessionStore_Factory(contextProvider, jsonProvider);
  }

  /**
   * Calls the constructor directly, with no null check, unlike AppModule_ApiFactory.api.
   */
  public static SessionStore newInstance(Context context, Json json) {
    return new SessionStore(context, json);
  }
}
