package com.e1c.langtool.v8.dt.projectsettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Writes the manifest of a project that depends on another project.
 */
public final class DependentManifestUtils
{
    private static final String MANIFEST_FOLDER = "DT-INF"; //$NON-NLS-1$
    private static final String MANIFEST_FILE = "PROJECT.PMF"; //$NON-NLS-1$
    private static final Attributes.Name BASE_PROJECT = new Attributes.Name("Base-Project"); //$NON-NLS-1$

    /**
     * Names the translated project as the base of the target project in the target's manifest,
     * keeping the other attributes of a manifest already there. A failure is logged.
     */
    public static void writeManifest(IProject translatedProject, IProject targetProject, IProgressMonitor monitor)
    {
        IFolder folder = targetProject.getFolder(MANIFEST_FOLDER);
        IFile file = folder.getFile(MANIFEST_FILE);
        try
        {
            Manifest manifest = file.exists() ? new Manifest(new ByteArrayInputStream(file.readAllBytes()))
                : new Manifest();
            Attributes attributes = manifest.getMainAttributes();
            attributes.putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
            attributes.put(BASE_PROJECT, translatedProject.getName());
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            manifest.write(content);
            if (!folder.exists())
            {
                folder.create(true, true, monitor);
            }
            file.write(content.toByteArray(), true, false, false, monitor);
        }
        catch (CoreException | IOException e)
        {
            ILog.of(DependentManifestUtils.class).error("Cannot write the manifest of " + targetProject.getName(), e); //$NON-NLS-1$
        }
    }

    private DependentManifestUtils()
    {
    }
}
