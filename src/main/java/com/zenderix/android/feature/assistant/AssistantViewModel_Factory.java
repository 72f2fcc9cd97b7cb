/*
 * Builds AssistantViewModel instances for Dagger: each get call asks the held provider for an
 * AssistantRepository and passes it to the view model's constructor through newInstance.
 */
package com.zenderix.android.feature.assistant;

import com.zenderix.android.data.repository.AssistantRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AssistantViewModel_Factory implements Factory<AssistantViewModel> {
    private final Provider<AssistantRepository> repositoryProvider;

    public AssistantViewModel_Factory(Provider<AssistantRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public AssistantViewModel get() {
        // Nothing is cached here, so every call makes a new repository lookup and a new view
        // model.
        return newInstance(repositoryProvider.get());
    }

    public static AssistantViewModel_Factory create(
            Provider<AssistantRepository> repositoryProvider) {
        return new AssistantViewModel_Factory(repositoryProvider);
    }

    public static AssistantViewModel newInstance(AssistantRepository repository) {
        return new AssistantViewModel(repository);
    }
}
