package com.e1c.langtool.converter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Turns a source language project into a target language project for the given model project.
 * AsyncConverter calls it once for each queued pair.
 */
public interface IConverterEngine
{
    /**
     * Converts the source project into the target project.
     *
     * @param project the model project
     * @param sourceProject the source project
     * @param targetProject the target project
     * @param monitor the progress monitor
     * @return status of the operation
     */
    @NonNull
    IStatus convert(@NonNull IProject project, @NonNull IProject sourceProject, @NonNull IProject targetProject,
        @NonNull IProgressMonitor monitor);
}
