/*
 * Creates a LinuxProvider by passing the three given dependencies straight to its constructor
 * through newInstance; get takes none of them and throws a NullPointerException through throw
 * null.
 */
package com.melvivik.testnav;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class LinuxProviderFactory implements Factory {
    public static LinuxProvider newInstance(Runtime runtime, Provider eventListener, Bootstrap commandRunner) {
        return new LinuxProvider(runtime, eventListener, commandRunner);
    }

    @Override
    public final Object get() {
        throw null;
    }
}
