/*
 * Stand-in for the launcher that boots the Eclipse platform: it boots Equinox with the Eclipse core
 * bundles and this plug-in from the class path (Felix Atomos), registers the translation platform
 * stand-in, and with main converts a source language project into a target language project.
 */
package com.e1c.langtool.host;

import com.e1c.langtool.converter.IConverterService;
import com.e1c.langtool.platform.ITranslatingProjectManager;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

public final class Launcher
{
    private static final String MANIFEST = "DT-INF/PROJECT.PMF"; //$NON-NLS-1$

    /**
     * Usage: {@code <workspace folder> <model project> <source project> <target project> [<translated project>]}.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 4)
        {
            System.err.println("Usage: <workspace folder> <model project> <source project> <target project> [<translated project>]"); //$NON-NLS-1$
            System.exit(2);
        }
        TranslationPlatform platform = new TranslationPlatform();
        Framework framework = boot(new File(args[0]).getAbsoluteFile(), platform);
        try
        {
            IProject model = openProject(args[1]);
            IProject source = openProject(args[2]);
            IProject target = openProject(args[3]);
            platform.setTranslating(model, List.of("en"), args.length > 4 ? List.of(openProject(args[4])) : List.of()); //$NON-NLS-1$
            BundleContext context = framework.getBundleContext();
            IConverterService service = context.getService(context.getServiceReference(IConverterService.class));
            service.getManager(model).runConverter(source, target);
            Job.getJobManager().join(IConverterService.FAMILY_JOB_NAME, null);

            IFolder src = target.getFolder("src"); //$NON-NLS-1$
            if (src.exists())
            {
                src.accept(resource -> {
                    if (resource.getType() == IResource.FILE)
                    {
                        System.out.println(resource.getProjectRelativePath());
                    }
                    return true;
                });
            }
            System.out.println(MANIFEST + (target.getFile(MANIFEST).exists() ? " written" : " not written")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        finally
        {
            stop(framework);
        }
    }

    /**
     * Opens the project at {@code <workspace>/<name>}, creating its .project if missing, and reads
     * what is on disk.
     */
    public static IProject openProject(String name) throws CoreException
    {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject project = root.getProject(name);
        if (!project.exists())
        {
            project.create(null);
        }
        project.open(null);
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        return project;
    }

    /**
     * Boots the framework with the workspace in the given folder. The platform service is
     * registered before any bundle starts; Declarative Services starts first, then each bundle
     * after the bundles it is wired to.
     */
    public static Framework boot(File workspace, ITranslatingProjectManager platform) throws BundleException
    {
        Framework framework = Atomos.newAtomos().newFramework(Map.of(
            Constants.FRAMEWORK_STORAGE, new File(workspace, ".metadata/.osgi").getPath(), //$NON-NLS-1$
            Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
            "osgi.instance.area", workspace.toURI().toString(), //$NON-NLS-1$
            Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
            "org.aopalliance.aop;version=1.0,org.aopalliance.intercept;version=1.0", //$NON-NLS-1$
            Atomos.ATOMOS_CONTENT_START, "false", //$NON-NLS-1$
            "eclipse.consoleLog", "true")); //$NON-NLS-1$ //$NON-NLS-2$
        framework.start();
        BundleContext context = framework.getBundleContext();
        context.registerService(ITranslatingProjectManager.class, platform, null);
        framework.adapt(FrameworkWiring.class).resolveBundles(null);
        Set<Bundle> started = new HashSet<>();
        Job.getJobManager().suspend();
        try
        {
            for (Bundle bundle : context.getBundles())
            {
                BundleRevision revision = bundle.adapt(BundleRevision.class);
                if (revision != null && !revision.getDeclaredCapabilities("osgi.extender").isEmpty()) //$NON-NLS-1$
                {
                    start(bundle, started);
                }
            }
            for (Bundle bundle : context.getBundles())
            {
                start(bundle, started);
            }
        }
        finally
        {
            Job.getJobManager().resume();
        }
        return framework;
    }

    /**
     * Waits until no job runs, saves the workspace and stops the framework.
     */
    public static void stop(Framework framework) throws Exception
    {
        while (!Job.getJobManager().isIdle())
        {
            Thread.sleep(50);
        }
        ResourcesPlugin.getWorkspace().save(true, null);
        framework.stop();
        framework.waitForStop(0);
    }

    private static void start(Bundle bundle, Set<Bundle> started) throws BundleException
    {
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        if (bundle.getBundleId() == 0 || wiring == null || !started.add(bundle)
            || (wiring.getRevision().getTypes() & BundleRevision.TYPE_FRAGMENT) != 0)
        {
            return;
        }
        for (BundleWire wire : wiring.getRequiredWires(null))
        {
            start(wire.getProvider().getBundle(), started);
        }
        bundle.start();
    }

    private Launcher()
    {
    }
}
