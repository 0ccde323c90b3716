/*
 * Offers album projects as search targets: every subfolder of the configured albums location that
 * holds a milenix-settings.jap file, plus each recent project file. Targets are gathered in a
 * HashSet, and equality and hashing rest only on the project file, so a project found both ways
 * appears once. Each target shows the translated projects label followed by the project name, and
 * opening it loads that file in the main frame.
 */
package se.dradedex.component.search;

import java.awt.event.InputEvent;
import java.io.File;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.RecentProjectFiles;

public class ProjectTarget implements Target {

  public static class Provider implements TargetProvider {
    @Override
    public Stream<Target> getTargets() {

      Set<Target> projects = new HashSet<>();
      File myProjectsDir = new File(Config.getConfig().getMyAlbumsLocation());
      if (myProjectsDir.exists()) {
        // Every entry of the albums folder is treated as a possible project folder; entries
        // without a settings file fail the exists check and are skipped.
        for (File projDir : myProjectsDir.listFiles()) {
          File projFile = new File(projDir, "milenix-settings.jap");
          if (projFile.exists()) {
            projects.add(new ProjectTarget(projFile));
          }
        }
      }
      // Recent files are added after the scanned ones; an equal File already in the set is
      // ignored.
      for (File projFile : RecentProjectFiles.getInstance().getFiles()) {
        projects.add(new ProjectTarget(projFile));
      }
      return projects.stream().sorted().unordered();
    }
  }

  private String path;
  private File projectFile;

  public ProjectTarget(File projectFile) {
    this.projectFile = projectFile;
    this.path = Msg.get("ui.projects") + " - " + AlbumProject.getName(projectFile);
  }

  /**
   * Only projectFile feeds the hash, matching equals, so two targets for the same file collapse
   * into one set entry.
   */
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 59 * hash + Objects.hashCode(this.projectFile);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Classes are compared exactly, so an instance of a subclass never equals a ProjectTarget.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ProjectTarget other = (ProjectTarget) obj;
    if (!Objects.equals(this.projectFile, other.projectFile)) {
      return false;
    }
    return true;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    return getPath();
  }

  @Override
  public void open(InputEvent ie) {
    MileNixContext.getInstance().getFrame().loadProject(projectFile);
  }

}
