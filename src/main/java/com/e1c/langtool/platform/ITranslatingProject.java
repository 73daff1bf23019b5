package com.e1c.langtool.platform;

import java.util.List;

/**
 * A model project as the translation platform sees it.
 */
public interface ITranslatingProject
{
    boolean isTranslating();

    List<TranslateLanguage> getInterfaceLanguages();

    /**
     * Projects that hold the model project's translations.
     */
    List<ITranslatedProject> getTranslatedProjects();
}
