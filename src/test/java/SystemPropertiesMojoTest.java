/*
 * Tests a mojo that fills in project properties: the path of the first war dependency in the local
 * repository, a unit-test skip flag that follows maven.test.skip, and values copied from a
 * settings file found among the project's resources. setUp gives each test a fresh project with
 * main and test resource folders and a file-based local repository, all under a temporary folder,
 * plus an artifact factory from a Plexus container. Tests then change the settings name, the
 * resource files, the dependencies or system properties, and call execute, sometimes twice on the
 * same project.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SystemPropertiesMojoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileInputStream settingsStream;

    /**
     * The subclass keeps the last stream opened for the settings file so a test can check
     * afterwards that execute closed it.
     */
    private final SystemPropertiesMojo mojo = new SystemPropertiesMojo() {
        protected FileInputStream getResourceAsFileStream(final String name) throws MojoFailureException {
            return settingsStream = super.getResourceAsFileStream(name);
        }
    };

    private File mainResources;

    private File testResources;

    @Before
    public void setUp() throws Exception {
        mainResources = folder.newFolder("main");
        testResources = folder.newFolder("test");
        mojo.project = new MavenProject();
        mojo.project.addResource(resource(mainResources));
        mojo.project.addTestResource(resource(testResources));
        final ArtifactRepositoryPolicy policy = new ArtifactRepositoryPolicy();
        // The repository root is the repo folder under the temporary root, which is where the
        // expected war path in the first test points.
        mojo.localRepository = new MavenArtifactRepository("local", "file://" + folder.getRoot().getPath() + "/repo",
                new DefaultRepositoryLayout(), policy, policy);
        mojo.artifactFactory = (ArtifactFactory) new DefaultPlexusContainer().lookup(ArtifactFactory.class);
        mojo.acceptanceTestSettings = "acceptance.properties";
        // An empty settings file in main resources lets execute succeed in tests that are not
        // about settings.
        write(mainResources, "acceptance.properties", "");
    }

    @Test
    public void warInstallPathIsTheFirstWarInTheLocalRepository() throws Exception {
        // With no dependencies, the test expects warInstallPath to stay unset rather than be set
        // to an empty value.
        mojo.execute();
        assertNull(mojo.project.getProperties().getProperty("warInstallPath"));

        mojo.project.getDependencies().add(dependency("lib", "jar"));
        mojo.project.getDependencies().add(dependency("first", "war"));
        mojo.project.getDependencies().add(dependency("second", "war"));
        mojo.execute();
        // The default layout turns group org.example into org/example, giving
        // repo/org/example/first/1.0/first-1.0.war; the jar is passed over and the second war
        // loses to the first.
        assertEquals(new File(folder.getRoot(), "repo/org/example/first/1.0/first-1.0.war").getPath(),
                mojo.project.getProperties().getProperty("warInstallPath"));
    }

    @Test
    public void testSkipSetsUnitTestSkip() throws Exception {
        // System properties are cloned and put back in finally, so the skip flags cleared or set
        // here do not reach other tests in the same JVM.
        final Properties saved = (Properties) System.getProperties().clone();
        try {
            System.clearProperty("maven.test.unit.skip");
            System.clearProperty("maven.test.skip");
            mojo.execute();
            assertEquals("false", mojo.project.getProperties().getProperty("maven.test.unit.skip"));

            System.setProperty("maven.test.skip", "true");
            mojo.execute();
            assertEquals("true", mojo.project.getProperties().getProperty("maven.test.unit.skip"));
        } finally {
            System.setProperties(saved);
        }
    }

    @Test
    public void settingsAreCopiedWhereTheProjectHasNoValue() throws Exception {
        mojo.project.getProperties().setProperty("kept", "project");
        // kept already has a project value and is expected to keep it, while url's ${ctx} is
        // expected to expand to shop from the same file.
        write(mainResources, "acceptance.properties", "kept=file\nctx=shop\nurl=http://host/${ctx}\n");
        mojo.execute();
        assertEquals("project", mojo.project.getProperties().getProperty("kept"));
        assertEquals("shop", mojo.project.getProperties().getProperty("ctx"));
        assertEquals("http://host/shop", mojo.project.getProperties().getProperty("url"));
        // available throws IOException on a closed FileInputStream, so reaching fail means the
        // settings stream was left open.
        try {
            settingsStream.available();
            fail("settings file left open");
        } catch (IOException e) {
        }
    }

    @Test
    public void settingsFileComesFromMainResourcesBeforeTestResources() throws Exception {
        mojo.acceptanceTestSettings = "both.properties";
        write(testResources, "both.properties", "from=test\n");
        mojo.execute();
        // remove both reads and clears the value; left in place, the second run would keep test,
        // since existing project values are not overwritten.
        assertEquals("test", mojo.project.getProperties().remove("from"));

        write(mainResources, "both.properties", "from=main\n");
        mojo.execute();
        assertEquals("main", mojo.project.getProperties().getProperty("from"));
    }

    @Test
    public void missingOrUnsetSettingsFileFails() throws Exception {
        mojo.acceptanceTestSettings = "missing.properties";
        assertFailure("Cannot find file missing.properties");
        mojo.acceptanceTestSettings = null;
        // A null setting is expected to fail with its own message, before any lookup of a file.
        assertFailure("acceptanceTestSettings is not set");
    }

    @Test
    public void getResourceAsFileSearchesTestResourcesToo() throws Exception {
        write(testResources, "test-only.properties", "");
        // A file present only in test resources is still found, and a missing name gives null
        // rather than an exception.
        assertEquals(new File(testResources, "test-only.properties"), mojo.getResourceAsFile("test-only.properties"));
        assertNull(mojo.getResourceAsFile("missing.properties"));
    }

    /**
     * Passes only when execute throws MojoFailureException whose message starts with the given
     * prefix; the full message is shown if it does not.
     */
    private void assertFailure(final String message) throws Exception {
        try {
            mojo.execute();
            fail();
        } catch (MojoFailureException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    private static void write(final File directory, final String name, final String text) throws IOException {
        final FileWriter writer = new FileWriter(new File(directory, name));
        writer.write(text);
        writer.close();
    }

    private static Resource resource(final File directory) {
        final Resource resource = new Resource();
        resource.setDirectory(directory.getPath());
        return resource;
    }

    private static Dependency dependency(final String artifactId, final String type) {
        final Dependency dependency = new Dependency();
        dependency.setGroupId("org.example");
        dependency.setArtifactId(artifactId);
        dependency.setVersion("1.0");
        dependency.setType(type);
        return dependency;
    }
}
