/*
 * Guice module that binds the converter service and engine as singletons, so one service instance,
 * and with it one AsyncConverter, serves all projects.
 */
package com.e1c.langtool.internal.converter;

import com.e1c.langtool.converter.IConverterEngine;
import com.e1c.langtool.converter.IConverterService;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class ServiceModule
    extends AbstractModule
{
    @Override
    protected void configure()
    {
        bind(IConverterService.class).to(ConverterServiceImpl.class).in(Singleton.class);

        bind(IConverterEngine.class).to(ConverterEngineImpl.class).in(Singleton.class);
    }
}
