/*
 * Stand-in for the host's translation platform service, which cannot be had. It answers for every
 * project: one it was not told about is not translating. Whoever boots the host tells it which
 * projects translate, into which interface languages, and which projects hold their translations.
 */
package com.e1c.langtool.host;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;

public class TranslationPlatform
    implements ITranslatingProjectManager
{
    private static final ITranslatingProject NOT_TRANSLATING = new TranslatingProject(false, List.of(), List.of());

    private final Map<IProject, ITranslatingProject> projects = new ConcurrentHashMap<>();

    public void setTranslating(IProject project, List<String> interfaceLanguages, List<IProject> translatedProjects)
    {
        projects.put(project, new TranslatingProject(true,
            interfaceLanguages.stream().map(TranslateLanguage::new).toList(),
            translatedProjects.stream().map(p -> (ITranslatedProject)() -> p).toList()));
    }

    @Override
    public ITranslatingProject getProject(IProject project)
    {
        return projects.getOrDefault(project, NOT_TRANSLATING);
    }

    private record TranslatingProject(boolean isTranslating, List<TranslateLanguage> getInterfaceLanguages,
        List<ITranslatedProject> getTranslatedProjects)
        implements ITranslatingProject
    {
    }
}
