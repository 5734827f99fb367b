package com.atlassian.maven.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Holds the properties of a pom together with added ones, and gives their values with each
 * ${name} reference expanded. The pom's own properties win over added ones.
 */
public class PropertiesManager {
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

    private final Properties added = new Properties();

    /**
     * Added properties are the defaults of this table, so a lookup falls back to them only where
     * the pom has no value. Filling this table never touches the defaults.
     */
    private final Properties properties = new Properties(added);

    public PropertiesManager(final File pom) {
        if (pom.exists()) {
            try {
                final FileInputStream input = new FileInputStream(pom);
                try {
                    properties.putAll(new MavenXpp3Reader().read(input).getProperties());
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                // A pom that cannot be read is only reported. No pom properties are kept, because
                // putAll runs only after a full read.
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
        }
    }

    public void add(final Properties properties) {
        added.putAll(properties);
    }

    /**
     * Returns null for a key that is not held. A reference to an unknown name, or one that loops
     * back on itself, stays as written.
     */
    public String getPropertyValue(final String key) {
        return getPropertyValue(key, new HashSet());
    }

    private String getPropertyValue(final String key, final Set expanding) {
        final String value = properties.getProperty(key);
        // A key already being expanded higher up the call chain returns null, so the outer
        // reference to it stays as written instead of recursing forever.
        if (value == null || !expanding.add(key)) {
            return null;
        }
        final StringBuffer result = new StringBuffer();
        final Matcher matcher = REFERENCE.matcher(value);
        while (matcher.find()) {
            final String replacement = getPropertyValue(matcher.group(1), expanding);
            // quoteReplacement keeps any $ or \ in a value literal. An unresolved reference is put
            // back unchanged.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
        }
        matcher.appendTail(result);
        // Releasing the key lets a later sibling reference expand it again. For example, both
        // ${host} in "${host}#${host}" expand.
        expanding.remove(key);
        return result.toString();
    }
}
