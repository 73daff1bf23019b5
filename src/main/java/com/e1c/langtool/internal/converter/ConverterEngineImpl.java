package com.e1c.langtool.internal.converter;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.converter.IConverterEngine;
import com.e1c.langtool.converter.IConverterManager;
import com.e1c.langtool.converter.IConverterService;
import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.v8.dt.projectsettings.DependentManifestUtils;
import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Implementation of the converter that performs the conversion of the source project
 * into a target project based on the specified converter configuration.
 *
 */
public class ConverterEngineImpl
	implements IConverterEngine
{
    /**
     * Placeholder names may use the listed letter ranges, digits, dot and underscore. Dots
     * separate parts that replacePattern maps one by one.
     */
    private static final String REGEX_PARAM = "([\u0430-\u044f\u0410-\u042f\u0451\u0401a-zA-Z0-9._]+)";
    /**
     * Splits only on '=' not preceded by a backslash, so an escaped "\=" stays inside the key or
     * value.
     */
    private static final String REGEX = "(?<!\\\\)=";
    private static final String FOLDER_NAME_SRC = "src";
    private static final IPath PATH_SRC = new Path(FOLDER_NAME_SRC);

    private static final String FILE_EXTENSION_INTERFACE = "lstr";
    private static final String FILE_EXTENSION_INTERFACE_NSTR = "nstr";
	private static final String FILE_EXTENSION_DICT_INTERFACE = "lsdict";
	private static final String FILE_EXTENSION_TLX = "tlx";
	private static final String FILE_EXTENSION_HTML = "html";
	
    private static final String TEMPLATE = "%s=%s";

    private final IConverterService converterService;
	/**
	 * Field injection: Guice sets this after the constructor runs, so it is null inside the
	 * constructor.
	 */
	@Inject
	private ITranslatingProjectManager translatingProjectManager;

    /**
     * Creates a new instance of the converter engine with the specified converter service.
     *
     * @param converterService the converter service to use for managing converter configurations
     */
    @Inject
    public ConverterEngineImpl(IConverterService converterService)
    {
        this.converterService = converterService;
    }

    @Override
	public IStatus convert(IProject project, IProject sourceProject, IProject targetProject,
			IProgressMonitor monitor) {
        // monitor must be non-null. Cancellation is checked only once, before any work starts.
        if (monitor.isCanceled())
        {
            return Status.CANCEL_STATUS;
        }
        if (!project.isAccessible())
        {
            // An inaccessible project yields the cancel status, not an error status.
            return Status.CANCEL_STATUS;
        }
        IConverterManager manager = converterService.getManager(project);
        try
        {
            copyProjectAndProcessFiles(sourceProject, targetProject, manager, monitor);
        }
        catch (CoreException e)
        {
            ConverterPlugin.logError(e);
            // A failure while deleting or walking stops the conversion before the manifest step.
            return ConverterPlugin.createErrorStatus(e.getMessage(), e);
        }
        
        // The manifest is written only when there is exactly one translated project. With none or
        // several, this step is skipped.
        ITranslatingProject translatingProject = translatingProjectManager.getProject(project);
        List<ITranslatedProject> translatedProjects = translatingProject.getTranslatedProjects();
        // Write manifest
        if (translatedProjects.size() == 1)
        {
            IProject translatedProject = translatedProjects.get(0).getProject();
            DependentManifestUtils.writeManifest(translatedProject, targetProject.getProject(), new NullProgressMonitor());
        }
      
        return Status.OK_STATUS;
        
    }

    /**
     * Copies the contents of the source project to the target project, converting
     * the specified files according to the converter configuration.
     *
     * @param sourceProject the source project to be converted
     * @param targetProject the target project
     * @param manager        the converter manager
     * @param monitor        the progress monitor to track progress
     * @throws CoreException if there is an issue with accessing the projects
     */
    private void copyProjectAndProcessFiles(IProject sourceProject, IProject targetProject, IConverterManager manager,
                                            IProgressMonitor monitor)
        throws CoreException
    {
        if (!sourceProject.isAccessible())
        {
            return;
        }

        // Remove the src folder from the target project
        deleteFolderIfExists(targetProject, FOLDER_NAME_SRC, monitor);
        // The deletion above leaves in target "src" only the files this walk writes. The visitor
        // returns true for every resource, so the walk always descends into folders.
        sourceProject.accept(resource -> 
        {
            if (resource.getType() != IResource.FILE)
            {
                return true;
            }
            IPath sourcePath = resource.getProjectRelativePath();
            if (!isPathEligibleForCopy(sourcePath))
            {
                return true;
            }
            IFile sourceFile = (IFile) resource;
            IPath relativePath = manager.getConvertedKey(sourceFile.getProjectRelativePath());
            // An empty converted path means the manager has no target for this file, so it is
            // skipped.
            if (relativePath.isEmpty())
            {
                return true;
            }
            IFile targetFile = targetProject.getFile(relativePath);
            
            Map<String, String> targetValues = manager.getConvertedValues(sourceFile.getProjectRelativePath());
            try
            {
                copyFile(sourceFile, targetFile, targetValues, manager.getLanguage());
            }
            catch (IOException e)
            {
                // A failure on one file is logged and the walk goes on with the remaining files.
                ConverterPlugin.logError(e);
            }
            
            return true;
        });
        // Files are written through java.nio, outside the workspace API. The target must be
        // refreshed so the workspace sees them.
        targetProject.refreshLocal(IResource.DEPTH_INFINITE, monitor);
    }

    /**
     * Deletes a folder if it exists in the specified project.
     *
     * @param project the project containing the folder
     * @param folderName the name of the folder to delete
     * @param monitor the progress monitor to track progress
     * @throws CoreException if there is an issue with deleting the folder
     */
    private void deleteFolderIfExists(IProject project, String folderName, IProgressMonitor monitor)
        throws CoreException
    {
        IFolder folder = project.getFolder(folderName);
        if (folder.exists())
        {
            folder.delete(true, monitor);
        }
    }

    /**
     * Checks if the given source path is eligible for copying.
     *
     * @param sourcePath the path to check
     * @return {@code true} if the path is eligible for processing, otherwise {@code false}
     */
    private boolean isPathEligibleForCopy(IPath sourcePath)
    {
        String fileExtension = sourcePath.getFileExtension();
        // isPrefixOf compares whole segments, so only files under the project-relative "src"
        // folder qualify, not e.g. "src2".
        if (PATH_SRC.isPrefixOf(sourcePath)
            && ( FILE_EXTENSION_INTERFACE.equals(fileExtension)
            	|| FILE_EXTENSION_INTERFACE_NSTR.equals(fileExtension)
            	|| FILE_EXTENSION_DICT_INTERFACE.equals(fileExtension)
            	|| FILE_EXTENSION_TLX.equals(fileExtension)
            	|| FILE_EXTENSION_HTML.equals(fileExtension)))
        {
            return true;
        }

        return false;
    }

    private boolean isLanguagePath(IPath sourcePath)
    {
        String fileExtension = sourcePath.getFileExtension();
        if (FILE_EXTENSION_TLX.equals(fileExtension))
        {
            return true;
        }

        return false;
    }
    
    private boolean isHtmlPath(IPath sourcePath)
    {
        String fileExtension = sourcePath.getFileExtension();
        if (FILE_EXTENSION_HTML.equals(fileExtension))
        {
            return true;
        }

        return false;
    }
    
    /**
     * Copies the content of a file from one location to another, converting
     * specific lines based on the provided key-value map.
     *
     * @param sourceFile the source file
     * @param targetFile the target file
     * @param keys       map of keys and their corresponding values for conversion
     * @throws IOException if an I/O error occurs
     */
    private void copyFile(IFile sourceFile, IFile targetFile, Map<String, String> keys, TranslateLanguage translateLanguage)
        throws IOException
    {
    	java.nio.file.Path source = sourceFile.getLocation().toFile().toPath();
        java.nio.file.Path target = targetFile.getLocation().toFile().toPath();
        
        // Language files are written to an adjusted path, so their parent directory is created
        // there instead.
        if (!isLanguagePath(sourceFile.getLocation()))
        {
            Files.createDirectories(target.getParent()); 
        }
        
        if (isLanguagePath(sourceFile.getLocation()))
		{
        	String targetLanguageCode = translateLanguage.getLanguageCode();
        	
        	String fileName = source.getFileName().toString();
        	String originalName = fileName.substring(0, fileName.lastIndexOf('.'));
        	String targetLanguageName = LanguageTranslator.translateLanguage(originalName, targetLanguageCode);
        	
        	// The base name is replaced wherever it occurs in the target's project-relative path,
        	// never in the project's own location. For example, "Русский.tlx" with code "en"
        	// becomes "Russian.tlx".
        	String adjustedTargetPath =  targetFile.getProject().getLocation()
        	    .append(targetFile.getProjectRelativePath().toString().replace(originalName, targetLanguageName)).toString();
        	java.nio.file.Path targetPath = Paths.get(adjustedTargetPath);
        	Files.createDirectories(targetPath.getParent()); 
        	
        	// Pre-scan of every <key> line in the file, not only those inside synonym blocks. The
        	// rename check below depends on it.
        	Set<String> existingKeys = new HashSet<String>();
            
            try (
	        		        		
	            BufferedReader readerScan = Files.newBufferedReader(source, StandardCharsets.UTF_8);
        			
	        	) {
            	String line;
		        while ((line = readerScan.readLine()) != null) {
		            if (line.trim().contains("<key>")) {
		            	String keyValue = line.trim().replaceAll("<key>|</key>", "").trim();  
		            	existingKeys.add(keyValue);  
		            }
		        }
            } 
           
    		try (
    	        		        		
                BufferedReader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8);
            	BufferedWriter writer = Files.newBufferedWriter(targetPath, StandardCharsets.UTF_8)
            		
            	) {
                boolean isSynonymBlock = false;
                boolean isKeyRuOrEn = false;
                String line;
                
                while ((line = reader.readLine()) != null) {
                    
                	if (line.trim().contains("<name>")) {
                        // Every line holding <name>, at any depth, gets the target language name.
                        line = replaceTagValue(line, "name", targetLanguageName); 
                    }                    
                	
                	if (line.trim().contains("<synonym>")) {
                        isSynonymBlock = true;
                        isKeyRuOrEn = false;
                    }
                    
                    if (isSynonymBlock && line.trim().contains("<key>")) {
                    	String currentKey = line.trim().replaceAll("<key>|</key>", "").trim();
                        
                        // Only the first "ru" or "en" key in the whole file is renamed, and only
                        // when the target code is not already a key anywhere in it. Adding the
                        // code to existingKeys stops a second rename, so the output never holds
                        // the target code twice.
                        if ((currentKey.equals("ru") || currentKey.equals("en")) && !existingKeys.contains(targetLanguageCode))
                        {
                        	isKeyRuOrEn = true;
                            existingKeys.add(targetLanguageCode);
                            
                            line = replaceTagValue(line, "key", targetLanguageCode);
                        }
                        else 
                        {
                            isKeyRuOrEn = false;
                        }
                    }
                    
                    // isKeyRuOrEn stays set until the next <key> or <synonym> line. Every <value>
                    // line after the renamed key up to then gets the target language name.
                    if (isSynonymBlock && isKeyRuOrEn && (line.trim().contains("<value>"))) {
                        line = replaceTagValue(line, "value", targetLanguageName);
                    }
                    
                    if (line.trim().contains("</synonym>")) {
                        isSynonymBlock = false;
                    } 
                    
                    writer.write(line);
                    writer.newLine();
                }
           }
		}
		else if (isHtmlPath(sourceFile.getLocation()))
        {
            // HTML files are copied unchanged. No key mapping is applied to them.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
        else
        {

            try(
                BufferedReader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8);
                BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8);)
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    String processedLine = processLine(line, keys);
                    if (processedLine != null)
                    {
                        writer.write(processedLine);
                        writer.newLine();
                    }
                }

            }
        }
        
    }

    /**
     * Processes a single line of text, replacing keys and cleaning up formatting.
     * <p>
     * This method processes a line by splitting it into key-value pairs, replacing
     * keys and values as needed, and cleaning up the line based on specific rules.
     *
     * @param line the line to process
     * @param keys map of keys and their corresponding values for replacement
     * @return the processed line, or the original line if it is a comment or has no key
     */
    private String processLine(String line, Map<String, String> keys)
    {
        // Lines starting with '#' are kept as they are, even if they contain '='.
        if (line.startsWith("#"))
        {
            return line;
        }
        String[] parts = line.split(REGEX, 2);
        // Split at the first unescaped '=' only, so the value keeps any later ones. With a limit,
        // split never returns an empty array; a line such as "==" has an empty key below.
        if (parts.length == 0)
        {
            return line;
        }
        String key = parts[0].trim();
        // Blank lines, and lines whose key is empty such as "=text", are passed through unchanged
        // and not mapped.
        if (key.isEmpty())
        {
            return line;
        }
        String value = parts.length > 1 ? parts[1] : "";
        // Order of passes: %...% placeholders, then [...] placeholders, then links. Each pass
        // works on the output of the previous one.
        value = replacePlaceholders(value, keys, "%", "%");
        value = replacePlaceholders(value, keys, "[", "]");
        value = replaceLinks(value, keys);

        // The key is trimmed but the value is not. "  a = b" with no mapping gives "a= b", and
        // with {a→x} gives "x= b".
        return String.format(TEMPLATE, keys.getOrDefault(key, key), value);
    }

    /**
     * Replaces placeholders in a string with corresponding values from the map.
     * This method searches for placeholders enclosed by specific start and end
     * delimiters. The content between these delimiters is treated as a key, and if a
     * corresponding value is found in the provided map, the placeholder is replaced
     * with the value. If no value is found, the original key is used.
     *
     * @param value            the string containing placeholders
     * @param keys             a map where keys are used to replace placeholders
     * @param startPlaceholder the string marking the start of a placeholder
     * @param endPlaceholder   the string marking the end of a placeholder
     * @return the modified string with placeholders replaced by their values or
     *         keys if no value is found
     */
    private String replacePlaceholders(String value, Map<String, String> keys, String startPlaceholder,
        String endPlaceholder)
    {
        String placeholderPattern =
            Pattern.quote(startPlaceholder) + REGEX_PARAM + Pattern.quote(endPlaceholder);
        return replacePattern(value, keys, placeholderPattern, startPlaceholder, endPlaceholder);
    }

    /**
     * Replaces patterns in a string with corresponding values from the map.
     * 
     * @param value       the string to modify.
     * @param keys        a map where keys are used to replace patterns.
     * @param pattern     the regex pattern to search for in the string.
     * @param startTag    the string to prepend to the replaced value.
     * @param endTag      the string to append to the replaced value.
     * @return the modified string with patterns replaced.
     */
    private String replacePattern(String value, Map<String, String> keys, String pattern,
        String startTag, String endTag)
    {
        Matcher matcher = Pattern.compile(pattern).matcher(value);
        StringBuffer result = new StringBuffer();

        while (matcher.find())
        {
            String match = matcher.group(1);

            if (!StringUtils.isNullOrEmpty(match))
            {
                // Each dot-separated part is looked up on its own. "%Catalog.Goods%" with
                // {Catalog→Directory} gives "%Directory.Goods%".
                String[] parts = match.split("\\.");
                StringBuilder replacement = new StringBuilder();

                for (String part : parts)
                {
                    replacement.append(keys.getOrDefault(part, part)).append(".");
                }

                if (replacement.length() > 0)
                {
                    // Drops the dot appended after the last part.
                    replacement.setLength(replacement.length() - 1);
                }

                // The delimiters are put back around the mapped name, so only the name changes.
                matcher.appendReplacement(result, startTag + replacement.toString() + endTag);
            }

        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Replaces link placeholders in a string with corresponding values from the
     * provided map. The method searches for link patterns in the format
     * `&lt;link&gt;` or `v8config://` and replaces the matched link with the
     * corresponding value from the map. If no value is found, the original link is
     * used as is.
     *
     * @param value the string containing link placeholders
     * @param keys  a map where keys are used to replace link placeholders
     * @return the input string with link placeholders replaced by their
     *         corresponding values or the original links if no values are found
     */
    private String replaceLinks(String value, Map<String, String> keys)
    {
        String linkPattern = "<link ([^>]+)>|v8config://[^/]+/([^>]+)/>";
        // Escaped "\:" and "\#" are unescaped before matching so escaped "v8config\://" text is
        // found. The unescaping stays in the returned string even on lines without links.
        String normalizedString = value.replace("\\:", ":").replace("\\#", "#");

        Matcher matcher = Pattern.compile(linkPattern).matcher(normalizedString);
        StringBuffer result = new StringBuffer();

        while (matcher.find())
        {
            String match = matcher.group(1);
            if (match == null)
            {
                match = matcher.group(2);
            }
            if (!StringUtils.isNullOrEmpty(match))
            {
                String replacement = keys.getOrDefault(match, match);
                // Both forms are written back as "<link ...>". Unlike placeholders, the whole link
                // target is looked up as one key, not part by part.
                matcher.appendReplacement(result, "<link " + replacement + ">");
            }
        }

        matcher.appendTail(result);

        return result.toString();
    }
    
    /**
     * Replaces the value of an XML or HTML-like tag in the given line with the provided new value.
     * 
     * This method searches for a specific tag (e.g., {@code <name>} or {@code <value>}) 
     * within the given line and replaces its contents with the specified {@code newValue}. 
     * If the tag is not found, the original line is returned unchanged.
     * 
     * @param line The input string containing the tag.
     * @param tagName The name of the tag (e.g., "name", "value") whose value needs to be replaced.
     * @param newValue The new value to be placed inside the tag.
     * @return The modified line with the updated tag value, or the original line if the tag is not found.
     */
    private String replaceTagValue(String line, String tagName, String newValue) {
        String openTag = "<" + tagName + ">";
        String closeTag = "</" + tagName + ">";

        if (!line.contains(openTag) || !line.contains(closeTag)) {
            return line;  
        }

        // Only the first opening tag and the first closing tag on the line are used. Both must be
        // on the same line for anything to change.
        int start = line.indexOf(openTag) + openTag.length();
        int end = line.indexOf(closeTag);  
        
        return line.substring(0, start) + newValue + line.substring(end);
    }

    private static class LanguageTranslator {
        private static final Map<String, String> russianToEnglish = new HashMap<>();
        private static final Map<String, String> englishToRussian = new HashMap<>();
        
        static {
        	addLanguage("Английский", "English");
        	addLanguage("Китайский", "Chinese");
        	addLanguage("Испанский", "Spanish");
        	addLanguage("Хинди", "Hindi");
        	addLanguage("Арабский", "Arabic");
        	addLanguage("Португальский", "Portuguese");
        	addLanguage("Бенгальский", "Bengali");
        	addLanguage("Французский", "French");
        	addLanguage("Русский", "Russian");
        	addLanguage("Японский", "Japanese");
        	addLanguage("Немецкий", "German");
        	addLanguage("Корейский", "Korean");
        	addLanguage("Вьетнамский", "Vietnamese");
        	addLanguage("Тамильский", "Tamil");
        	addLanguage("Урду", "Urdu");
        	addLanguage("Итальянский", "Italian");
        	addLanguage("Персидский", "Persian");
        	addLanguage("Польский", "Polish");
        	addLanguage("Украинский", "Ukrainian");
        	addLanguage("Голландский", "Dutch");
        	addLanguage("Турецкий", "Turkish");
        	addLanguage("Маратхи", "Marathi");
        	addLanguage("Телугу", "Telugu");
        	addLanguage("Малайский", "Malay");
        	addLanguage("Тайский", "Thai");
        	addLanguage("Гуджарати", "Gujarati");
        	addLanguage("Панджаби", "Punjabi");
        	addLanguage("Румынский", "Romanian");
        	addLanguage("Яванский", "Javanese");
        	addLanguage("Хауса", "Hausa");
        	addLanguage("Одиа", "Odia");
        	addLanguage("Бирманский", "Burmese");
        	addLanguage("Индонезийский", "Indonesian");
        	addLanguage("Амхарский", "Amharic");
        	addLanguage("Шведский", "Swedish");
        	addLanguage("Йоруба", "Yoruba");
        	addLanguage("Сербский", "Serbian");
        	addLanguage("Казахский", "Kazakh");
        	addLanguage("Игбо", "Igbo");
        	addLanguage("Греческий", "Greek");
        	addLanguage("Венгерский", "Hungarian");
        }

        /**
         * Each pair is registered in both directions. A repeated name overwrites the earlier entry
         * in its map.
         */
        private static void addLanguage(String russianName, String englishName) {
        	russianToEnglish.put(russianName, englishName);
            englishToRussian.put(englishName, russianName);
        }

        /**
         * The code is compared ignoring case. "ru" maps English names to Russian and "en" maps
         * Russian names to English. Unknown names and any other code return the name unchanged.
         */
        public static String translateLanguage(String originalName, String targetLangCode) {
            if ("ru".equalsIgnoreCase(targetLangCode)) {
            	return englishToRussian.getOrDefault(originalName, originalName);
            } else if ("en".equalsIgnoreCase(targetLangCode)) {
            	return russianToEnglish.getOrDefault(originalName, originalName);
            }
            return originalName;
        }
    }
    
}
