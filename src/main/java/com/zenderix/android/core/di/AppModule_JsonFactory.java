package com.zenderix.android.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.serialization.json.Json;

public final class AppModule_JsonFactory implements Factory<Json> {
  @Override
  public Json get() {
    return json();
  }

  public static AppModule_JsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Delegates to AppModule.INSTANCE.json; a provides method may not supply null.
   */
  public static Json json() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.json());
  }

  private static final class InstanceHolder {
    static final AppModule_JsonFactory INSTANCE = new AppModule_JsonFactory();
  }
}
