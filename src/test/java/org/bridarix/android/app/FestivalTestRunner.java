/*
 * Builds each test method's class-loader configuration from Robolectric's default and excludes the
 * two package prefixes below from instrumentation, so those classes load from the regular class
 * path.
 */
package org.bridarix.android.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, leaving org.apache.http to httpclient's own jars: android-all carries old
 * copies of a few of its classes, which break DefaultHttpClient over https. The festival stand-in
 * stays outside the sandboxes too, so one server serves them all.
 */
public class FestivalTestRunner extends RobolectricTestRunner {

    public FestivalTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquirePackage matches by prefix, so the trailing dot keeps it to those packages.
        // Every other setting stays as super returned it.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("org.bridarix.stub.")
                .build();
    }
}
