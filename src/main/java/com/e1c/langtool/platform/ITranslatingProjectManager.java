package com.e1c.langtool.platform;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.annotation.NonNull;

/**
 * The translation platform's service: it tells, for any workspace project, how it translates.
 */
public interface ITranslatingProjectManager
{
    /**
     * Returns the translating state of the project; a project the platform does not translate is
     * not translating.
     */
    @NonNull
    ITranslatingProject getProject(@NonNull IProject project);
}
