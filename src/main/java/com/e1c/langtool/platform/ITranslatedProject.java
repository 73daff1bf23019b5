package com.e1c.langtool.platform;

import org.eclipse.core.resources.IProject;

/**
 * A project holding translations of a translating project.
 */
public interface ITranslatedProject
{
    IProject getProject();
}
