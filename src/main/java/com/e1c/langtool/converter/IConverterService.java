/*
 * Declares a managed service that hands out one converter manager per project and names the job
 * family its conversion jobs use.
 */
package com.e1c.langtool.converter;

import com._1c.g5.wiring.IManagedService;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.annotation.NonNull;

public interface IConverterService
    extends IManagedService
{
    String FAMILY_JOB_NAME = "Converter";
    
    @NonNull
    IConverterManager getManager(@NonNull IProject project);
}
