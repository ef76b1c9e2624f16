/*
 * Each get call returns a fresh, empty stream, so two calls never share a buffer. AppComponentImpl
 * creates one factory per component and passes it to LinuxProviderFactory as the stream provider.
 */
package com.melvivik.testnav;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.io.ByteArrayOutputStream;

/**
 * Dagger factory providing a new ByteArrayOutputStream
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
"unchecked",
"rawtypes",
"PMD"
})
public final class ByteArrayOutputStreamFactory implements Factory<ByteArrayOutputStream>
{
    // Kept for the factory's lifetime but not read by get.
    private final AppModule module;

    private ByteArrayOutputStreamFactory(AppModule module)
    {
        this.module = module;
    }

    @Override
    public ByteArrayOutputStream get()
    {
        return Preconditions.<ByteArrayOutputStream>checkNotNullFromProvides(new ByteArrayOutputStream());
    }

    public static ByteArrayOutputStreamFactory create(AppModule module)
    {
        return new ByteArrayOutputStreamFactory(module);
    }
}
