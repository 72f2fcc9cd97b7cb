/*
 * Supplies the fully qualified class name used as the lazy map key for the key set entry.
 */
package com.zenderix.android.feature.assistant;

public final class AssistantViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
    public static String lazyClassKeyName = "com.zenderix.android.feature.assistant.AssistantViewModel";

    static AssistantViewModel keepFieldType;
}
