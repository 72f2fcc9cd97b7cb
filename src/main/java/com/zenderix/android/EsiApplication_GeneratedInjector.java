/*
 * Injector contract the singleton component implements for the application.
 */
package com.zenderix.android;

public interface EsiApplication_GeneratedInjector {
  void injectEsiApplication(EsiApplication esiApplication);
}
