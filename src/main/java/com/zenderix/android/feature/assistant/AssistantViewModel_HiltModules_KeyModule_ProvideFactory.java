/*
 * Exposes the key set module's constant true as a Dagger factory that calls KeyModule.provide on
 * each get.
 */
package com.zenderix.android.feature.assistant;

import dagger.internal.Factory;

public final class AssistantViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
    @Override
    public Boolean get() {
        return provide();
    }

    public static AssistantViewModel_HiltModules_KeyModule_ProvideFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static boolean provide() {
        return AssistantViewModel_HiltModules.KeyModule.provide();
    }

    /**
     * The shared instance is built on first access to this holder, and class initialisation keeps
     * that thread-safe.
     */
    private static final class InstanceHolder {
        static final AssistantViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AssistantViewModel_HiltModules_KeyModule_ProvideFactory();
    }
}
