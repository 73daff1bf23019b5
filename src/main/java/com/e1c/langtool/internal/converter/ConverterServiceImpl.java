/*
 * Hands out one converter manager per project, and every manager it creates shares a single
 * AsyncConverter built from the injected engine. Storages and managers are cached in concurrent
 * maps, and the lookup and creation in getManager run while holding the managers map as a lock. A
 * project gets a real manager only if it is translating and has an interface language with code
 * "en"; otherwise a shared empty manager is returned. deactivate closes every cached storage and
 * clears both caches.
 */
package com.e1c.langtool.internal.converter;

import com.e1c.langtool.converter.IConverterEngine;
import com.e1c.langtool.converter.IConverterManager;
import com.e1c.langtool.converter.IConverterService;
import com.e1c.langtool.internal.converter.db.ProjectConverterStorage;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.google.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;

/**
 * A converter service implementation
 */
public class ConverterServiceImpl
    implements IConverterService
{
    private static final String LANG_EN = "en"; //$NON-NLS-1$
    /**
     * Shared no-op manager returned for projects that cannot be converted.
     */
    private static final IConverterManager EMPTY_MANAGER = new EmptyConverterManager();

    private final Map<IProject, IConverterManager> managers = new ConcurrentHashMap<>();
    private final Map<IProject, ProjectConverterStorage> storages = new ConcurrentHashMap<>();
    private final ITranslatingProjectManager translatingProjectManager;
    private final AsyncConverter converter;

    @Inject
    public ConverterServiceImpl(ITranslatingProjectManager translatingProjectManager,
        IConverterEngine engine)
    {
        this.translatingProjectManager = translatingProjectManager;

        converter = new AsyncConverter(engine);
    }

    public void activate()
    {
    }

    public void deactivate()
    {
        // Each storage is closed before the map is cleared, so none is left open once the service
        // stops.
        for (Map.Entry<IProject, ProjectConverterStorage> entry : storages.entrySet())
        {
            ProjectConverterStorage storage = entry.getValue();
            storage.close();
        }
        storages.clear();
        synchronized (managers)
        {
            managers.clear();
        }
    }

    @Override
    public IConverterManager getManager(IProject project)
    {
        synchronized (managers)
        {
            IConverterManager manager = managers.get(project);
            if (manager == null)
            {
                // When the project is not translating the function returns null, so
                // computeIfAbsent records nothing and the check runs again on the next call.
                ProjectConverterStorage storage = storages.computeIfAbsent(project, k -> {
                    ITranslatingProject translating = translatingProjectManager.getProject(k);
                    if (translating.isTranslating())
                    {
                        return new ProjectConverterStorage(k);
                    }
                    return null;
                });

                if (storage == null)
                {
                    return EMPTY_MANAGER;
                }

                // The first interface language with code "en" becomes the manager's language.
                Optional<TranslateLanguage> lang = translatingProjectManager.getProject(project).getInterfaceLanguages()
                    .stream().filter(l -> LANG_EN.equals(l.getLanguageCode())).findFirst();

                // Without an "en" language no manager is cached, although the storage stays
                // cached, and the empty manager is returned.
                if (lang.isPresent())
                {
                    manager = new ConverterManagerImpl(project, storage, converter, lang.get());
                    managers.put(project, manager);
                }
            }
            if (manager == null)
                return EMPTY_MANAGER;
            return manager;
        }
    }
}
