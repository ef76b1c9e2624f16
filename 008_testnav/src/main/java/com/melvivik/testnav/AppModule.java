/*
 * Builds the dependency-injection component that creates LinuxProvider instances. createComponent
 * goes through the Builder, which creates the AppModule when none is held. AppComponentImpl keeps
 * that module and builds one stream factory when it is constructed, reusing it on every
 * createService call. The runtime and a new Bootstrap come from static provider methods on each
 * call.
 */
package com.melvivik.testnav;

import dagger.internal.DaggerGenerated;

import javax.inject.Provider;

@dagger.Module
@DaggerGenerated
public class AppModule
{
    // Static method that returns the dagger component
    public static AppComponent createComponent()
    {
        return new Builder().build();
    }

    // dagger builder pattern
    public static final class Builder
    {
        private AppModule module;

        private Builder()
        {
        }

        // Return an instance of the dagger component
        public final AppComponent build()
        {
            if (module == null)
            {
                this.module = new AppModule();
            }

            return new AppComponentImpl(module);
        }
    }

    // Component implementation
    static final class AppComponentImpl implements AppComponent
    {
        private final AppModule module;

        private Provider streamFactory;

        private AppComponentImpl(AppModule module)
        {
            this.module = module;
            this.streamFactory = ByteArrayOutputStreamFactory.create(module);
        }

        @Override
        public final LinuxProvider createService()
        {
            return LinuxProviderFactory.newInstance(RuntimeFactory.provideRuntime(module),
                    this.streamFactory, BootstrapFactory.provideBootstrap(module));
        }
    }

}
