/*
 * Builds a PropertiesManager from a real pom and from a missing file, giving both the same added
 * properties, and checks expanded values.
 */
package com.atlassian.maven.util;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PropertiesManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void valuesExpandReferencesWithThePomWinning() throws Exception {
        final File pom = folder.newFile("pom.xml");
        final FileWriter writer = new FileWriter(pom);
        writer.write("<project><properties><host>pom-host</host><port>${port}</port></properties></project>");
        writer.close();
        final Properties added = new Properties();
        added.setProperty("host", "added-host");
        added.setProperty("url", "http://${host}:${port}/${unknown}/${url}#${host}");

        final PropertiesManager manager = new PropertiesManager(pom);
        manager.add(added);
        assertEquals("pom-host", manager.getPropertyValue("host"));
        // host resolves to pom-host in both places; port's pom value names itself, unknown is held
        // nowhere, and url names itself while it is being expanded, so all three stay as written.
        assertEquals("http://pom-host:${port}/${unknown}/${url}#pom-host", manager.getPropertyValue("url"));
        assertNull(manager.getPropertyValue("unknown"));

        // With no pom file nothing is read, so host falls through to the added-host value.
        final PropertiesManager withoutPom = new PropertiesManager(new File(folder.getRoot(), "missing.xml"));
        withoutPom.add(added);
        assertEquals("http://added-host:${port}/${unknown}/${url}#added-host", withoutPom.getPropertyValue("url"));
    }
}
