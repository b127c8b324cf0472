package com.elrelix.testing;

import com.elrelix.stub.ApiServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric, with the API replacement on this machine: the app's API setting points at it, and
 * each test starts on a freshly seeded server before the app is created.
 */
public class AppRunner extends RobolectricTestRunner {
    public static ApiServer server;
    private static int port;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // One server for the tests and the app: its classes stay outside the sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.elrelix.stub")
                .doNotAcquirePackage("com.elrelix.testing")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        if (server != null) {
            server.stop();
        }
        server = ApiServer.start(port);
        port = server.getPort();
        System.setProperty("elrelix.api.url", server.getUrl());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
