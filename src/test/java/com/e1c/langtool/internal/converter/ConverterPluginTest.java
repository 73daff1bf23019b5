/*
 * Boots one OSGi framework over a temporary workspace for the whole class and reaches the
 * converter only through the service registry. All tests share the static projects and the model
 * project's manager, so data one test writes stays in the stores; tests use separate paths, and
 * those that stop the bundle or change the model's translated projects restore them.
 */
package com.e1c.langtool.internal.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.e1c.langtool.collector.FeatureKey;
import com.e1c.langtool.converter.IConverterEngine;
import com.e1c.langtool.converter.IConverterManager;
import com.e1c.langtool.converter.IConverterService;
import com.e1c.langtool.host.Launcher;
import com.e1c.langtool.host.TranslationPlatform;
import com.google.inject.Guice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The plug-in as the host starts it: one framework for all tests, the service from the registry.
 * Each open project storage takes much heap, so one model project serves every test.
 */
class ConverterPluginTest
{
    private static final TranslationPlatform PLATFORM = new TranslationPlatform();

    private static Path workspace;
    private static Framework framework;
    private static Bundle bundle;
    private static IProject model;
    private static IProject source;
    private static IProject target;
    private static IProject translated;

    @BeforeAll
    static void boot() throws Exception
    {
        workspace = Files.createTempDirectory("converter-workspace");
        framework = Launcher.boot(workspace.toFile(), PLATFORM);
        bundle = ConverterPlugin.getDefault().getBundle();
        model = Launcher.openProject("model");
        source = Launcher.openProject("source");
        target = Launcher.openProject("target");
        translated = Launcher.openProject("translated");
        // Only model translates, into English, with translated holding its translations; source
        // and target are plain projects to read and write.
        PLATFORM.setTranslating(model, List.of("en"), List.of(translated));
    }

    @AfterAll
    static void stop() throws Exception
    {
        Launcher.stop(framework);
    }

    @Test
    void serviceIsRegisteredWhileTheBundleIsActive() throws Exception
    {
        IConverterService service = service();
        bundle.stop();
        try
        {
            assertNull(service());
        }
        finally
        {
            // Restarted in finally so a failed assertion does not leave later tests without a
            // service.
            bundle.start();
        }
        assertInstanceOf(ConverterManagerImpl.class, manager());
        // Each start builds the service through a new injector, so the instance differs.
        assertNotSame(service, service());
    }

    @Test
    void managerOnlyForTranslatingProjectsWithEnglish()
    {
        IConverterManager manager = manager();
        assertInstanceOf(ConverterManagerImpl.class, manager);
        assertSame(manager, manager());

        // plain was never given to the platform, so it is reported as not translating and gets the
        // empty manager.
        IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
        assertInstanceOf(EmptyConverterManager.class, service().getManager(plain));
        IProject russian = ResourcesPlugin.getWorkspace().getRoot().getProject("russian");
        // russian does translate, but not into English, and that too yields the empty manager.
        PLATFORM.setTranslating(russian, List.of("ru"), List.of());
        assertInstanceOf(EmptyConverterManager.class, service().getManager(russian));
    }

    @Test
    void convertedKeysMapTheOwnerAndKeepThePropertyName()
    {
        IConverterManager manager = manager();
        manager.updateConvertedKey(path("Catalogs/Old/Synonym"), path("Catalogs/New/Synonym"));
        // A second update for the same old key replaces the first target.
        manager.updateConvertedKey(path("Catalogs/Old/Synonym"), path("Catalogs/Other/Synonym"));
        // The mapping is by owner: Catalogs/Old/Comment, never updated itself, maps to
        // Catalogs/New/Comment, keeping its own last segment.
        assertEquals(path("Catalogs/New/Comment"), manager.getConvertedKey(path("Catalogs/Old/Comment")));

        // Removing the Synonym path drops the owner's mapping, so Comment maps to itself again.
        manager.removeConvertedKey(path("Catalogs/Old/Synonym"));
        assertEquals(path("Catalogs/Old/Comment"), manager.getConvertedKey(path("Catalogs/Old/Comment")));
    }

    @Test
    void convertedValuesAreStagedFlushedAndReadThroughTheFolder()
    {
        IConverterManager manager = manager();
        IPath mdo = path("Items/Item/Item.mdo");
        IPath form = path("Items/Item/Form_en.lstr");
        manager.updateConvertedValues(mdo, new FeatureKey("NStr.a b.Lines"), new FeatureKey("NStr.c.d=e.Value"));
        manager.updateConvertedValues(mdo, new FeatureKey("Form a.b"), new FeatureKey("Form c"));
        // Equal old and new keys are not stored: Same key is absent from the expected map below.
        manager.updateConvertedValues(mdo, new FeatureKey("Same key"), new FeatureKey("Same key"));
        manager.updateConvertedValues(mdo, new FeatureKey("NStr.Value"), new FeatureKey("NStr.Lines"));
        manager.updateStringLiteralParams(mdo, "old", "new");
        // Nothing staged for Item.mdo is visible yet; the values appear only once the key
        // conversion below is recorded.
        assertEquals(Map.of(), manager.getConvertedValues(form));

        manager.updateConvertedKey(mdo, path("Items/Thing/Thing.mdo"));
        // Values staged on Item.mdo are read through Form_en.lstr in the same folder, and come
        // back escaped: NStr.c.d=e.Value becomes NStr.c\.d\=e.Value, escaping the dot and equals
        // sign inside the middle part but not the outer separators, and a space becomes
        // backslash-space.
        assertEquals(Map.of("NStr.a\\ b.Lines", "NStr.c\\.d\\=e.Value", "Form\\ a.b", "Form\\ c", "old", "new",
            "NStr.Value", "NStr.Lines"),
            manager.getConvertedValues(form));
        // Only the folder changes: Items/Item/Item.mdo becomes Items/Thing/Item.mdo, not the
        // Thing.mdo that was passed.
        assertEquals(path("Items/Thing/Item.mdo"), manager.getConvertedKey(mdo));

        // remove clears both the values and the key mapping held for the path.
        manager.remove(mdo);
        assertEquals(Map.of(), manager.getConvertedValues(form));
        assertEquals(mdo, manager.getConvertedKey(mdo));
    }

    @Test
    void keysAndValuesSurviveARestartButNotAnotherStorageVersion() throws Exception
    {
        IPath lstr = path("Saved/Doc/Doc.lstr");
        manager().updateStringLiteralParams(lstr, "a", "b");
        manager().updateConvertedKey(lstr, path("Saved/Text/Doc.lstr"));
        // Stop and start close and reopen the stores, so the next assertions read what was saved
        // on disk.
        bundle.stop();
        bundle.start();
        assertEquals(path("Saved/Text/Doc.lstr"), manager().getConvertedKey(lstr));
        assertEquals(Map.of("a", "b"), manager().getConvertedValues(lstr));

        bundle.stop();
        DB db = DBMaker.newFileDB(stateFile("converted-data.db")).transactionDisable().make();
        // A stored version other than the bundle's makes the next start drop the saved keys and
        // values, as the assertions below show.
        db.getAtomicInteger("version").set(2);
        db.close();
        bundle.start();
        assertEquals(lstr, manager().getConvertedKey(lstr));
        assertEquals(Map.of(), manager().getConvertedValues(lstr));
    }

    @Test
    void conversionWritesTheTargetProject() throws Exception
    {
        // Covers each line kind: a comment, spaces around key and '=', %...%, [...], <link ...>
        // and v8config references, escaped and bare '=', a blank line and an empty key.
        write(source, "src/Catalogs/Goods/Goods.lstr", "# Synonym=Catalog\n  Synonym = Goods %Catalog.Goods% [Catalog]"
            + " <link Catalog.Goods> v8config\\://x/Catalog.Goods/>\nComment=a\\=b\nNote=a=b\n\n=Goods\n");
        // A language file whose Cyrillic name, key and value are expected to come out in English,
        // with key en.
        write(source, "src/Languages/Русский.tlx",
            "<name>Русский</name>\n<synonym>\n<key>ru</key>\n<value>Русский</value>\n</synonym>\n");
        // Of the Help files, page.html is copied unchanged and notes.txt does not reach the
        // target.
        write(source, "src/Help/page.html", "Synonym=Goods\n");
        write(source, "src/Help/notes.txt", "Synonym=Goods\n");
        write(source, "other/Out.lstr", "Synonym=Goods\n");
        write(target, "src/Stale.lstr", "Synonym=Goods\n");
        IPath lstr = path("src/Catalogs/Goods/Goods.lstr");
        IConverterManager manager = manager();
        Map.of("Synonym", "Name", "Catalog", "Directory", "Goods", "Products", "Catalog.Goods", "Directory.Products")
            .forEach((name, translation) -> manager.updateStringLiteralParams(lstr, name, translation));
        // Renames the Goods folder to Products; the file keeps its name Goods.lstr.
        manager.updateConvertedKey(lstr, path("src/Catalogs/Products/Goods.lstr"));

        // First run with no translated project, which must leave the target without a manifest.
        PLATFORM.setTranslating(model, List.of("en"), List.of());
        convert();
        assertFalse(target.getFile("DT-INF/PROJECT.PMF").exists());
        // A manifest with an attribute of its own, to check that the second run keeps it and adds
        // Base-Project.
        write(target, "DT-INF/PROJECT.PMF", "Manifest-Version: 1.0\nRuntime-Version: 8.3\n");
        PLATFORM.setTranslating(model, List.of("en"), List.of(translated));
        convert();

        Path src = location(target).resolve("src");
        try (Stream<Path> files = Files.walk(src))
        {
            assertEquals(Set.of("Catalogs/Products/Goods.lstr", "Languages/Russian.tlx", "Help/page.html"),
                files.filter(Files::isRegularFile).map(f -> src.relativize(f).toString()).collect(Collectors.toSet()));
        }
        // Only the first key line changes: Synonym becomes Name, the spaces around it go,
        // qualified references become Directory.Products, the v8config reference becomes a link
        // and the bare word Goods stays.
        assertEquals("# Synonym=Catalog\nName= Goods %Directory.Products% [Directory] <link Directory.Products>"
            + " <link Directory.Products>\nComment=a\\=b\nNote=a=b\n\n=Goods\n", read(src.resolve("Catalogs/Products/Goods.lstr")));
        assertEquals("<name>Russian</name>\n<synonym>\n<key>en</key>\n<value>Russian</value>\n</synonym>\n",
            read(src.resolve("Languages/Russian.tlx")));
        assertEquals("Synonym=Goods\n", read(src.resolve("Help/page.html")));
        // java.util.jar.Manifest writes CRLF line ends and a closing blank line; Base-Project
        // names the translated project, as DependentManifestUtils writes it.
        assertEquals("Manifest-Version: 1.0\r\nRuntime-Version: 8.3\r\nBase-Project: translated\r\n\r\n",
            read(location(target).resolve("DT-INF/PROJECT.PMF")));
    }

    @Test
    void engineCancelsOnACancelledMonitorOrAnInaccessibleProject()
    {
        // A separate engine built from the activator's modules, outside the registry; its external
        // services are still looked up through the running plug-in.
        IConverterEngine engine = Guice.createInjector(new ServiceModule(),
            new ExternalDependenciesModule(ConverterPlugin.getDefault())).getInstance(IConverterEngine.class);
        IProgressMonitor cancelled = new NullProgressMonitor();
        cancelled.setCanceled(true);
        assertEquals(IStatus.CANCEL, engine.convert(model, source, target, cancelled).getSeverity());
        IProject missing = ResourcesPlugin.getWorkspace().getRoot().getProject("missing");
        // missing was never created, so it is not accessible, and that also gives CANCEL rather
        // than an error.
        assertEquals(IStatus.CANCEL, engine.convert(missing, source, target, new NullProgressMonitor()).getSeverity());
    }

    private static IConverterService service()
    {
        BundleContext context = framework.getBundleContext();
        ServiceReference<IConverterService> reference = context.getServiceReference(IConverterService.class);
        return reference == null ? null : context.getService(reference);
    }

    private static IConverterManager manager()
    {
        return service().getManager(model);
    }

    private static IPath path(String path)
    {
        return IPath.fromPortableString(path);
    }

    private static java.io.File stateFile(String name)
    {
        // The bundle's state area under the workspace metadata, then converter/model/, where the
        // model project's stores live.
        return workspace.resolve(".metadata/.plugins/" + ConverterPlugin.PLUGIN_ID + "/converter/model/" + name).toFile();
    }

    private static void convert() throws InterruptedException
    {
        manager().runConverter(source, target);
        // runConverter works in a job of this family; join blocks until every such job ends, so
        // the target is complete on return.
        Job.getJobManager().join(IConverterService.FAMILY_JOB_NAME, null);
    }

    private static Path location(IProject project)
    {
        return project.getLocation().toFile().toPath();
    }

    private static void write(IProject project, String file, String content) throws Exception
    {
        Path path = location(project).resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content, StandardCharsets.UTF_8);
        // Files written with java.nio bypass the workspace; the refresh makes the resources, and
        // so the converter, see them.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
    }

    private static String read(Path file) throws IOException
    {
        return Files.readString(file, StandardCharsets.UTF_8);
    }
}
