/*
 * Keeps the started activator in a static field so the static log helpers can reach the bundle's
 * log; those helpers need a started plug-in, as getDefault returns null before start and after
 * stop.
 */
package com.e1c.langtool.internal.converter;

import com.e1c.langtool.converter.IConverterService;
import com.google.inject.Guice;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The bundle's activator. Start builds the converter service with Guice, activates it and registers
 * it in the OSGi service registry; stop unregisters and deactivates it.
 */
public class ConverterPlugin
    extends Plugin
{
    public static final String PLUGIN_ID = "com.e1c.langtool.converter"; //$NON-NLS-1$

    private static ConverterPlugin plugin;

    private IConverterService service;
    private ServiceRegistration<IConverterService> registration;

    public static ConverterPlugin getDefault()
    {
        return plugin;
    }

    public static void log(IStatus status)
    {
        getDefault().getLog().log(status);
    }

    public static void logError(Throwable throwable)
    {
        logError(throwable.getMessage(), throwable);
    }

    public static void logError(String message, Throwable throwable)
    {
        log(createErrorStatus(message, throwable));
    }

    public static IStatus createErrorStatus(String message, Throwable throwable)
    {
        return new Status(IStatus.ERROR, PLUGIN_ID, 0, message, throwable);
    }

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        // Set before the injector runs, so code creating or activating the service can already log
        // through getDefault.
        plugin = this;
        service = Guice.createInjector(new ServiceModule(), new ExternalDependenciesModule(this))
            .getInstance(IConverterService.class);
        service.activate();
        // Registered only after activate returns, so a registry lookup never gets an inactive
        // service; no service properties are given.
        registration = context.registerService(IConverterService.class, service, null);
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        // Reverse order of start: unregistering first means no new lookup finds the service while
        // it is being deactivated.
        registration.unregister();
        service.deactivate();
        plugin = null;
        super.stop(context);
    }
}
