/*
 * Injection module that binds ITranslatingProjectManager and ITranslationStorageManager with
 * toService, so they come from outside this bundle rather than from local classes and can be
 * injected, for example into ConverterServiceImpl's constructor.
 */
package com.e1c.langtool.internal.converter;

import com._1c.g5.wiring.AbstractServiceAwareModule;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.storage.ITranslationStorageManager;

import org.eclipse.core.runtime.Plugin;

public class ExternalDependenciesModule
    extends AbstractServiceAwareModule
{
    public ExternalDependenciesModule(Plugin plugin)
    {
        super(plugin);
    }

    @Override
    protected void doConfigure()
    {
        bind(ITranslatingProjectManager.class).toService();

        bind(ITranslationStorageManager.class).toService();
    }
}
