/*
 * Empty marker class for the component tree; it declares no members.
 */
package com.zenderix.android;

public final class EsiApplication_ComponentTreeDeps {
}
