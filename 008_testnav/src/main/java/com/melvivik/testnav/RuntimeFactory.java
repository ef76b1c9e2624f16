/*
 * Supplies the JVM's Runtime singleton to the component through the static provideRuntime, which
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
public final class RuntimeFactory implements Factory<Runtime>
{

    @Override
    public Runtime get()
    {
        throw null;
    }

    public static Runtime provideRuntime(AppModule module)
    {
        return Preconditions.checkNotNullFromProvides(Runtime.getRuntime());
    }

}
