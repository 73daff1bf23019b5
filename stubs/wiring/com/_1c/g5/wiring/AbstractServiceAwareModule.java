/*
 * Stand-in for the maker's wiring library, which cannot be had: a Guice module made with the
 * plug-in, whose bind(type).toService() binds the type to the OSGi service of that type.
 */
package com._1c.g5.wiring;

import com.google.inject.AbstractModule;
import com.google.inject.binder.AnnotatedBindingBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public abstract class AbstractServiceAwareModule
    extends AbstractModule
{
    /**
     * A binding builder that can also bind its type to the OSGi service of that type.
     */
    public interface ServiceBindingBuilder<T>
        extends AnnotatedBindingBuilder<T>
    {
        void toService();
    }

    private final Plugin plugin;

    protected AbstractServiceAwareModule(Plugin plugin)
    {
        this.plugin = plugin;
    }

    protected abstract void doConfigure();

    @Override
    protected final void configure()
    {
        doConfigure();
    }

    /**
     * The builder answers toService() itself and hands every other call to Guice's builder.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected <T> ServiceBindingBuilder<T> bind(Class<T> type)
    {
        AnnotatedBindingBuilder<T> builder = super.bind(type);
        return (ServiceBindingBuilder<T>)Proxy.newProxyInstance(ServiceBindingBuilder.class.getClassLoader(),
            new Class<?>[] { ServiceBindingBuilder.class }, (proxy, method, args) -> {
                if ("toService".equals(method.getName())) //$NON-NLS-1$
                {
                    builder.toProvider(() -> getService(type));
                    return null;
                }
                try
                {
                    return method.invoke(builder, args);
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
            });
    }

    /**
     * Looked up through the plug-in's bundle context when an injection first needs it.
     */
    private <T> T getService(Class<T> type)
    {
        BundleContext context = plugin.getBundle().getBundleContext();
        ServiceReference<T> reference = context.getServiceReference(type);
        T service = reference == null ? null : context.getService(reference);
        if (service == null)
        {
            throw new IllegalStateException("No OSGi service " + type.getName()); //$NON-NLS-1$
        }
        return service;
    }
}
