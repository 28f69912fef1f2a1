package com.valmetix.life.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host that runs the app: Robolectric, except that Apache's HTTP client (httpclient 4.5, which
 * the account screens use) comes whole from its own jar. android-all carries a few old
 * org.apache.http classes that would otherwise be mixed in and break DefaultHttpClient.
 * Every test and the start use this runner, so all share one sandbox (the native library loads once).
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
