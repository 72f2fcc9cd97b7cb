/*
 * Dagger factory for AssistantRepository that pulls an EsiApi and a SessionStore from its
 * providers and hands them to the constructor.
 */
package com.zenderix.android.data.repository;

import com.zenderix.android.core.security.SessionStore;
import com.zenderix.android.data.remote.EsiApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AssistantRepository_Factory implements Factory<AssistantRepository> {
  private final Provider<EsiApi> apiProvider;

  private final Provider<SessionStore> sessionsProvider;

  public AssistantRepository_Factory(Provider<EsiApi> apiProvider,
      Provider<SessionStore> sessionsProvider) {
    this.apiProvider = apiProvider;
    this.sessionsProvider = sessionsProvider;
  }

  @Override
  public AssistantRepository get() {
    // Each get() resolves both providers and returns a new repository; whether repositories share
    // one EsiApi or SessionStore depends on the providers passed to create.
    return newInstance(apiProvider.get(), sessionsProvider.get());
  }

  public static AssistantRepository_Factory create(Provider<EsiApi> apiProvider,
      Provider<SessionStore> sessionsProvider) {
    return new AssistantRepository_Factory(apiProvider, sessionsProvider);
  }

  /**
   * Argument order matches the constructor: the api first, then the session store.
   */
  public static AssistantRepository newInstance(EsiApi api, SessionStore sessions) {
    return new AssistantRepository(api, sessions);
  }
}
