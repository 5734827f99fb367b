/*
 * Base Maven goal that holds the injected project, resource lists, local repository and artifact
 * factory, and supplies lookup helpers for subclasses. Its execute does nothing. A named settings
 * file is found by probing each main resource directory and then each test resource directory. The
 * first existing match is returned either as an open stream or as a File. It also filters the
 * project's declared dependencies by type and maps Maven coordinates to the file path they would
 * have in the local repository.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;

public class AbstractSystemPropertiesMojo extends AbstractMojo {
    /**
     * @parameter expression="${settings-file}" alias="pom.acceptance-tests.properties"
     * @required
     */
    protected String acceptanceTestSettings;

    /**
     * @parameter expression="${project}"
     * @required
     * @readonly
     */
    protected MavenProject project;

    /**
     * @parameter expression="${project.resources}"
     */
    protected List resources;

    /**
     * @parameter expression="${project.testResources}"
     */
    protected List testResources;

    /**
     * @parameter expression="${localRepository}"
     * @required
     * @readonly
     */
    protected ArtifactRepository localRepository;

    /**
     * @component
     */
    protected ArtifactFactory artifactFactory;

    public void execute() throws MojoExecutionException, MojoFailureException {
    }

    /**
     * Main resources are searched before test resources, so a name present in both is read from
     * the main directory. For example, "at.properties" with directory "src/main/resources" probes
     * "src/main/resources/at.properties". The caller owns the returned stream and must close it.
     */
    protected FileInputStream getResourceAsFileStream(final String acceptanceTestSettings) throws MojoFailureException {

        // Overwrites the injected field with the project's current list on every call.
        resources = project.getResources();
        try {
            for (int i = 0; i < resources.size(); i++) {
                final Resource resource = (Resource) resources.get(i);
                final File file = new File(resource.getDirectory() + "/" + acceptanceTestSettings);
                if (file.exists()) {
                    return new FileInputStream(file);
                }
            }
            // Reached only when no main resource directory holds the file.
            testResources = project.getTestResources();
            for (int i = 0; i < testResources.size(); i++) {
                final Resource resource = (Resource) testResources.get(i);
                final File file = new File(resource.getDirectory() + "/" + acceptanceTestSettings);
                if (file.exists()) {
                    return new FileInputStream(file);
                }
            }
        } catch (FileNotFoundException e) {
            throw new MojoFailureException(
                    "Cannot load file into file inputstream. Unexpected error - please consult plugin source");
        }

        // Reached only after both lists are exhausted without a match, including when both lists
        // are empty.
        throw new MojoFailureException(
                "Cannot find file " + acceptanceTestSettings + " in resources and test resources. Please add resources to pom.xml."
        );
    }

    /**
     * Uses the same search order as getResourceAsFileStream, but returns null instead of failing
     * when no directory has the file.
     */
    protected File getResourceAsFile(final String acceptanceTestSettings) throws FileNotFoundException {

        resources = project.getResources();
        for (int i = 0; i < resources.size(); i++) {
            final Resource resource = (Resource) resources.get(i);
            final File file = new File(resource.getDirectory() + "/" + acceptanceTestSettings);
            if (file.exists()) {
                return file;
            }
        }
        testResources = project.getTestResources();
        for (int i = 0; i < testResources.size(); i++) {
            final Resource resource = (Resource) testResources.get(i);
            final File file = new File(resource.getDirectory() + "/" + acceptanceTestSettings);
            if (file.exists()) {
                return file;
            }
        }

        return null;
    }

    /**
     * Keeps dependencies whose type equals the given string exactly, in declaration order. The
     * result is empty when none match. The project parameter shadows the field of the same name.
     */
    protected LinkedList findDependencies(MavenProject project, String type) {
        LinkedList dependencies = new LinkedList();
        final Iterator iterator = project.getDependencies().iterator();
        while (iterator.hasNext()) {
            final Dependency dep = (Dependency) iterator.next();
            if (dep.getType().equals(type)) {
                dependencies.add(dep);
            }
        }
        return dependencies;
    }

    /**
     * The path is the repository base directory, "/", and the repository's own relative layout
     * path for the artifact. Existence of the file is not checked.
     */
    protected File getDependencyAsFile(String groupId, String artifactId, String version, String type) {
        final String m2Path = localRepository.getBasedir() + "/"
                + localRepository.pathOf(getArtifact(groupId, artifactId, version, type));

        return new File(m2Path);
    }

    protected Artifact getArtifact(String groupId, String artifactId, String version, String type) {
        // Scope is fixed to "runtime" for every artifact built here.
        return artifactFactory.createArtifact(groupId, artifactId, version, "runtime", type);
    }
}
