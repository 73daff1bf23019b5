/*
 * Maps a project's resource paths to the converted keys and values kept in a
 * ProjectConverterStorage, and queues conversion runs on a shared AsyncConverter. Read paths are
 * normalised the same way as write paths, so an update under one path can be read back through a
 * path that differs only in file extension, UUID suffix or trailing two-letter language suffix.
 * Keys are stored per parent path, and the property name is reattached on lookup. Feature keys are
 * escaped before they are stored as source-to-target pairs.
 */
package com.e1c.langtool.internal.converter;

import com.e1c.langtool.collector.FeatureKey;
import com.e1c.langtool.converter.IConverterManager;
import com.e1c.langtool.internal.converter.db.ConvertedValues;
import com.e1c.langtool.internal.converter.db.ProjectConverterStorage;
import com.e1c.langtool.platform.TranslateLanguage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * A converter manager implementation
 */
public class ConverterManagerImpl
    implements IConverterManager
{
    /**
     * Suffix token that closes an NStr span in a formatted feature key.
     */
    private static final String VALUE_NAME = ".Value"; //$NON-NLS-1$
    private static final String NSTR_NAME = "NStr."; //$NON-NLS-1$
    private static final String LINES_NAME = ".Lines"; //$NON-NLS-1$

    /**
     * Project whose full path anchors the keys returned by getConvertedKey.
     */
    private final IProject project;
    private final ProjectConverterStorage storage;
    private final AsyncConverter converter;
    private final TranslateLanguage language;

    public ConverterManagerImpl(IProject project, ProjectConverterStorage storage, AsyncConverter converter,
        TranslateLanguage language)
    {
        this.project = project;
        this.storage = storage;
        this.converter = converter;
        this.language = language;
    }

    @Override
    public void runConverter(IProject sourceLangProject, IProject targetLangProject)
    {
        // Queues the conversion before scheduling it, so the scheduled computation can see this
        // request.
        converter.addToConvert(project, sourceLangProject, targetLangProject);
        converter.scheduleCompute();
    }

    @Override
    public IProject getProject()
    {
        return project;
    }

    @Override
    public TranslateLanguage getLanguage()
    {
        return language;
    }

    @Override
    public Map<String, String> getConvertedValues(IPath path)
    {
        // For ".../F_en.lang" the extension goes first, leaving "F_en", which is then cleaned to
        // "F".
        String lastSegment = path.removeFileExtension().lastSegment();
        lastSegment = removeUuidAndLanguage(lastSegment);
        
        // Looks up the sibling entry named by the cleaned segment, e.g. ".../Forms/F" for
        // ".../Forms/F_en.lang".
        ConvertedValues val = storage.getValues(path.removeLastSegments(1).append(lastSegment));

        // When nothing is stored under the cleaned name, it falls back to values kept under the
        // parent folder itself.
        if (val.getValues().isEmpty())
        {
            val = storage.getValues(path.removeLastSegments(1));
        }
        return val.getValues();
    }

    @Override
    public IPath getConvertedKey(IPath path)
    {
        IPath basePath = path.removeLastSegments(1); // remove property name
        IPath projectPath = project.getFullPath();
        // An empty string means no target key was recorded for this parent, and the input path is
        // then returned unchanged.
        String stringPath = storage.getTargetKey(basePath);
        if (!stringPath.isEmpty())
        {
            // With "X/Y" stored for parent "A/B", the path "A/B/Name" yields "X/Y/Name", made
            // relative to the project again.
            return projectPath.append(stringPath).append(getSuffix(path))
                .makeRelativeTo(projectPath);
        }

        return path;
    }

    @Override
    public void updateConvertedValues(IPath path, FeatureKey sourceKey, FeatureKey targetKey)
    {
        String sourceFk = formatFeatureKey(sourceKey);
        String targetFk = formatFeatureKey(targetKey);

        // Identical formatted keys are never stored, so the storage holds only pairs that actually
        // change something.
        if (sourceFk.equals(targetFk))
            return;

        IPath basePath;

        basePath = computeValuesPath(path);
        // Strips the UUID and language suffixes from the last segment, so the key matches the
        // cleaned name that getConvertedValues reads.
        basePath = computeValuesPath(path).removeLastSegments(1).append(removeUuidAndLanguage(basePath.lastSegment()));

        storage.collectValues(basePath, new ConvertedValues(Map.of(sourceFk, targetFk)));
    }

    @Override
    public void updateStringLiteralParams(IPath path, String name, String translation)
    {
        // Unlike updateConvertedValues, the last segment keeps any UUID or language suffix here.
        IPath basePath = computeValuesPath(path);

        storage.collectValues(basePath, new ConvertedValues(Map.of(name, translation)));
    }

    @Override
    public void updateConvertedKey(IPath path, IPath targetPath)
    {
        IPath p1 = path.removeLastSegments(1); // remove property name
        IPath p2 = targetPath.removeLastSegments(1); // remove property name
        // The mapping is kept between parent paths; getConvertedKey later reattaches the property
        // name.
        storage.putTargetKey(p1, p2.toString());

        // forcefully update converted values
        IPath basePath = computeValuesPath(path);
        // Writes the values entry for this path right after the key changes.
        storage.putValues(basePath);
    }

    @Override
    public void removeConvertedValues(IPath path)
    {
        IPath basePath = computeValuesPath(path);
        storage.removeValues(basePath);
    }

    @Override
    public void removeConvertedKey(IPath path)
    {
        IPath basePath = path.removeLastSegments(1); // remove property name
        storage.removeTargetKey(basePath);
    }

    @Override
    public void remove(IPath key)
    {
        // Removes the key entry first, then the values entry, for the same path.
        removeConvertedKey(key);
        removeConvertedValues(key);
    }

    /**
     * Removes every "_<lowercase UUID>" part, then one trailing underscore plus two letters, so
     * "Item_ab" also becomes "Item".
     */
    private static String removeUuidAndLanguage(String input)
    {
        String regexUuid = "_[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"; //$NON-NLS-1$
        Pattern patternUuid = Pattern.compile(regexUuid);
        Matcher matcherUuid = patternUuid.matcher(input);
        String cleanedString = matcherUuid.replaceAll(""); //$NON-NLS-1$

        String regexLanguage = "_[a-zA-Z]{2}$"; //$NON-NLS-1$
        Pattern patternLanguage = Pattern.compile(regexLanguage);
        Matcher matcherLanguage = patternLanguage.matcher(cleanedString);
        cleanedString = matcherLanguage.replaceAll(""); //$NON-NLS-1$

        return cleanedString;
    }

    private IPath computeValuesPath(IPath path)
    {
        // For ".mdo" files the values live under the folder, so "a/b/Foo.mdo" gives "a/b"; any
        // other file drops only its extension, so "a/b/F.form" gives "a/b/F".
        if (path.getFileExtension() != null && path.getFileExtension().equals("mdo")) //$NON-NLS-1$
            return path.removeLastSegments(1);
        else
            return path.removeFileExtension();
    }

    private String formatFeatureKey(FeatureKey featureKey)
    {
        // The ".Lines" pair is tried before ".Value", and the first pair that matches decides the
        // result.
        List<TokenPair> tokenPairs = List
            .of(new TokenPair(NSTR_NAME, LINES_NAME), new TokenPair(NSTR_NAME, VALUE_NAME));
        return escapeSpacesBetweenTokens(featureKey.toString(), tokenPairs);
    }

    /**
     * A pair matches when its start token ends at or before the last end token and the end token
     * ends the string. Every escapable character between them is then escaped, dots included:
     * "NStr.a b.c.Value" becomes "NStr.a\ b\.c.Value". With no match, only spaces not already
     * preceded by a backslash are escaped, across the whole string.
     */
    private String escapeSpacesBetweenTokens(String input, List<TokenPair> tokenPairs)
    {
        for (TokenPair pair : tokenPairs)
        {
            String startToken = pair.getStartToken();
            String endToken = pair.getEndToken();

            // indexOf takes the first start token and lastIndexOf the last end token, so the span
            // is as wide as possible.
            int startIndex = input.indexOf(startToken);
            int endIndex = input.lastIndexOf(endToken);

            if (startIndex != -1 && endIndex != -1 && startIndex + startToken.length() <= endIndex
                && (endIndex + endToken.length() == input.length()))
            {
                startIndex += startToken.length();

                // Inside the span a backslash is itself escaped, so unlike the fallback an already
                // escaped space gains more backslashes.
                String substringToEscape = input.substring(startIndex, endIndex);
                Map<Character, String> escapeMap = createEscapeMap();
                StringBuilder escapedSubstring = new StringBuilder();
                for (char c : substringToEscape.toCharArray())
                {
                    if (escapeMap.containsKey(c))
                    {
                        escapedSubstring.append(escapeMap.get(c));
                    }
                    else
                    {
                        escapedSubstring.append(c);
                    }
                }
                return input.substring(0, startIndex) + escapedSubstring.toString() + input.substring(endIndex);
            }
        }

        // no token pair matched: escape spaces that are not escaped yet
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); i++)
        {
            char c = input.charAt(i);
            // Outside a matched span only spaces are escaped: "a b" becomes "a\ b", "a\ b" stays
            // unchanged, and dots are left alone.
            if (c == ' ' && (i == 0 || input.charAt(i - 1) != '\\'))
            {
                result.append("\\ "); //$NON-NLS-1$
            }
            else
            {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Builds a new map on each matched call; a newline becomes the two characters backslash and
     * "n".
     */
    private Map<Character, String> createEscapeMap()
    {
        Map<Character, String> escapeMap = new HashMap<>();
        escapeMap.put(' ', "\\ "); //$NON-NLS-1$
        escapeMap.put('.', "\\."); //$NON-NLS-1$
        escapeMap.put('\n', "\\n"); //$NON-NLS-1$
        escapeMap.put('\t', "\\t"); //$NON-NLS-1$
        escapeMap.put(':', "\\:"); //$NON-NLS-1$
        escapeMap.put('!', "\\!"); //$NON-NLS-1$
        escapeMap.put('=', "\\="); //$NON-NLS-1$
        escapeMap.put('\\', "\\\\"); //$NON-NLS-1$
        escapeMap.put('#', "\\#"); //$NON-NLS-1$
        return escapeMap;
    }

    /**
     * Returns the property name that getConvertedKey appends to the mapped parent path.
     */
    private String getSuffix(IPath path)
    {
        return path.lastSegment();
    }

    /**
     * Immutable start and end tokens tried by escapeSpacesBetweenTokens.
     */
    private static class TokenPair
    {
        private final String startToken;
        private final String endToken;

        public TokenPair(String startToken, String endToken)
        {
            this.startToken = startToken;
            this.endToken = endToken;
        }

        public String getStartToken()
        {
            return startToken;
        }

        public String getEndToken()
        {
            return endToken;
        }
    }
}
