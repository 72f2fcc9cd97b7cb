/*
 * Registers AssistantViewModel with Hilt's view model maps through two Dagger modules, both keyed
 * lazily by the AssistantViewModel class: one binds the instance as a ViewModel, and the other
 * adds the same key to the key set.
 */
package com.zenderix.android.feature.assistant;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AssistantViewModel_HiltModules {
    private AssistantViewModel_HiltModules() {
    }

    @dagger.Module
    public abstract static class BindsModule {
        private BindsModule() {
        }

        @Binds
        @IntoMap
        @HiltViewModelMap
        @LazyClassKey(AssistantViewModel.class)
        public abstract ViewModel binds(AssistantViewModel vm);
    }

    @dagger.Module
    public static final class KeyModule {
        private KeyModule() {
        }

        @Provides
        @IntoMap
        @HiltViewModelMap.KeySet
        @LazyClassKey(AssistantViewModel.class)
        public static boolean provide() {
            // The value is a constant; only the key's entry in the key set matters.
            return true;
        }
    }
}
