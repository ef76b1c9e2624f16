/*
 * Supplies a new Bootstrap to the component through the static provideBootstrap, which
 * AppComponentImpl calls on each createService; the module argument is not read.
 */
package com.melvivik.testnav;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
"unchecked",
"rawtypes",
"PMD"
})
public final class BootstrapFactory implements Factory<Bootstrap>
{

    @Override
    public Bootstrap get()
    {
        throw null;
    }

    public static Bootstrap provideBootstrap(AppModule module)
    {
        return Preconditions.checkNotNullFromProvides(new Bootstrap());
    }

}
