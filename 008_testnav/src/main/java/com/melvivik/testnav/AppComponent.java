package com.melvivik.testnav;

import dagger.Component;

/**
 * Dagger component whose only entry point builds a LinuxProvider from AppModule.
 */
@Component(modules = { AppModule.class })
public interface AppComponent
{
    // LinuxProvider constructor is annotated with @Inject
    LinuxProvider createService();
}
