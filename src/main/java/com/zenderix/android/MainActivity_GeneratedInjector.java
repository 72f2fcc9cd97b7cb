/*
 * Injector contract that ActivityC implements to inject the main activity.
 */
package com.zenderix.android;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
