/*
 * Queues language-project conversions per model project and runs them in one background job.
 * Callers add source and target pairs with addToConvert and then call scheduleCompute, which
 * starts the job after a short delay. The job walks every queued model project and passes each
 * pair to the engine. A lock on the queue map is shared by adding, clearing and the job's whole
 * run, so these never overlap.
 */
package com.e1c.langtool.internal.converter;

import com.e1c.langtool.converter.IConverterEngine;
import com.e1c.langtool.converter.IConverterService;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class AsyncConverter
{
    private static final long ASYNC_CONVERTER_DELAY = 100;

    private final IConverterEngine engine;

    /**
     * Keyed by model project; each inner map pairs a source language project with its target, so
     * queuing the same source again replaces the earlier target.
     */
    private final Map<IProject, Map<IProject, IProject>> converted = new ConcurrentHashMap<>();

    private final ConverterJob asyncConvert = new ConverterJob();

    public AsyncConverter(IConverterEngine engine)
    {
        this.engine = engine;
    }

    public void scheduleCompute()
    {
        // Starts the shared job after 100 ms, so pairs added before then are drained in the same
        // run.
        asyncConvert.schedule(ASYNC_CONVERTER_DELAY);
    }

    public void addToConvert(IProject project, IProject sourceLangProject, IProject targetLangProject)
    {
        // Takes the same monitor the job holds for its entire run, so adding a pair waits until
        // any running pass ends.
        synchronized (converted)
        {
            converted.computeIfAbsent(project, p -> new ConcurrentHashMap<>()).put(sourceLangProject, targetLangProject);
        }
    }

    public void cleanQueue(IProject project)
    {
        synchronized (converted)
        {
            Map<IProject, IProject> queue = converted.get(project);
            if (queue != null)
                queue.clear();
        }
    }

    /**
     * Job that drains the queue of pending conversions for all accessible projects.
     */
    private class ConverterJob
        extends Job
    {

        public ConverterJob()
        {
            super(Messages.AsyncConverter_Converter);
        }

        @Override
        public boolean belongsTo(Object family)
        {
            // Matching the service's family name lets callers join or cancel these jobs by family
            // through the job manager.
            return IConverterService.FAMILY_JOB_NAME.equals(family);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor)
        {
            synchronized (converted)
            {
                for (Map.Entry<IProject, Map<IProject, IProject>> entry : converted.entrySet())
                {
                    IProject project = entry.getKey();
                    // Pairs of projects that are not accessible are skipped and stay queued for a
                    // later run.
                    if (project.isAccessible())
                    {
                        for (Iterator<Map.Entry<IProject, IProject>> iterator = entry.getValue().entrySet().iterator(); iterator.hasNext();)
                        {
                            // On cancel, the pairs not yet reached remain in the queue.
                            if (monitor.isCanceled())
                                return Status.CANCEL_STATUS;

                            Map.Entry<IProject, IProject> entry2 = iterator.next();
                            IProject sourceProject = entry2.getKey();
                            IProject targetProject = entry2.getValue();
                            // The pair leaves the queue before conversion starts, so it is not
                            // retried even if the engine fails.
                            iterator.remove();
                            convert(project, sourceProject, targetProject, monitor);
                        }

                        // Runs on the job thread, which already holds the lock; monitors are
                        // reentrant, so this call does not block.
                        cleanQueue(project);
                    }
                }

                return Status.OK_STATUS;
            }
        }

        private void convert(IProject project, IProject sourceProject, IProject targetProject, IProgressMonitor monitor)
        {
            engine.convert(project, sourceProject, targetProject, monitor);
        }

    }
}
