/*
 * Dagger factory that builds EsiApi by passing a SessionStore and a Json from its two providers to
 * AppModule's api method.
 */
package com.zenderix.android.core.di;

import com.zenderix.android.core.security.SessionStore;
import com.zenderix.android.data.remote.EsiApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

public final class AppModule_ApiFactory implements Factory<EsiApi> {
  private final Provider<SessionStore> storeProvider;

  private final Provider<Json> jsonProvider;

  public AppModule_ApiFactory(Provider<SessionStore> storeProvider, Provider<Json> jsonProvider) {
    this.storeProvider = storeProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public EsiApi get() {
    // Each call resolves both providers and calls the provides method again.
    return api(storeProvider.get(), jsonProvider.get());
  }

  public static AppModule_ApiFactory create(Provider<SessionStore> storeProvider,
      Provider<Json> jsonProvider) {
    return new AppModule_ApiFactory(storeProvider, jsonProvider);
  }

  public static EsiApi api(SessionStore store, Json json) {
    // checkNotNullFromProvides throws if AppModule.api returns null, so callers never receive a
    // null EsiApi.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.api(store, json));
  }
}
