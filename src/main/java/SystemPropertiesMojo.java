/*
 * Fills project properties before acceptance tests run. It sets the local-repository path of the
 * first war dependency and a unit-test skip flag taken from system properties. It then adds each
 * key from the settings file that the project does not already define. The settings file is
 * located through the base class's resource search, and a missing setting or file fails the build.
 */
import com.atlassian.maven.util.PropertiesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Prepares project properties for acceptance tests: the war location, the unit-test skip flag and
 * values from the settings file.
 *
 * @goal system-properties
 */
public class SystemPropertiesMojo extends AbstractSystemPropertiesMojo {
    public void execute() throws MojoExecutionException, MojoFailureException {
        final LinkedList warList = findDependencies(project, "war");

        // Only the first war dependency is used. With none, warInstallPath stays unset.
        if (warList.size() > 0) {
            Dependency warDep = (Dependency) warList.getFirst();
            File warFile = getDependencyAsFile(warDep.getGroupId(), warDep.getArtifactId(), warDep.getVersion(),
                    warDep.getType());
            project.getProperties().setProperty("warInstallPath", warFile.getPath());
        }

        // The default "false" applies only when no system property is given. maven.test.skip then
        // overrides it, so -Dmaven.test.skip=true yields "true".
        if (System.getProperty("maven.test.unit.skip") == null) {
            project.getProperties().setProperty("maven.test.unit.skip", "false");
        }
        if (System.getProperty("maven.test.skip") != null) {
            project.getProperties().setProperty("maven.test.unit.skip", System.getProperty("maven.test.skip"));
        }

        if (acceptanceTestSettings != null) {
            getLog().debug("acceptanceTestSettings = " + acceptanceTestSettings);

            // Throws when the file is not found, so the stream is non-null below.
            final FileInputStream acceptanceTestSettingsStream = getResourceAsFileStream(acceptanceTestSettings);

            Properties testProperties = new Properties();

            // A load failure is only printed, and the loop below then runs over whatever keys were
            // loaded.
            try {
                testProperties.load(acceptanceTestSettingsStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    acceptanceTestSettingsStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            final PropertiesManager propertiesManager = new PropertiesManager(new File("pom.xml"));

            propertiesManager.add(testProperties);
            Iterator iterator = testProperties.keySet().iterator();

            // Copy settings into the project only where the project does not already define them
            while (iterator.hasNext()) {
                String key = (String) iterator.next();

                if (key != null) {
                    // Existing project properties take precedence over the settings file.
                    if (project.getProperties().getProperty(key) == null) {
                        project.getProperties().setProperty(key, propertiesManager.getPropertyValue(key));
                    }
                }

            }
        } else {
            // Fails the build when no settings file name was configured.
            throw new MojoFailureException("acceptanceTestSettings is not set. Please set this variable");
        }
    }
}
