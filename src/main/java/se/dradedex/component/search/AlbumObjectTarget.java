/*
 * Turns every descendant of the album explorer's current folder into a search target named by the
 * translated current-project label and the item's path from the root. When metadata indexing is
 * on, the name also carries the item's title, comment and keywords. The nested Provider builds the
 * targets from a parallel stream. Opening a target selects the item's parent folder in the
 * explorer if needed, then scrolls to the item's view, selects it and focuses the explorer.
 */
package se.dradedex.component.search;

import java.awt.event.InputEvent;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.IncludeOption;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.StringUtil;

public class AlbumObjectTarget implements Target {

  public static class Provider implements TargetProvider {
    @Override
    public Stream<Target> getTargets() {
      AlbumObject currentFolder = MileNixContext.getInstance().getFrame().albumExplorer.getCurrentFolder();
      String prefix = Msg.get("ui.currentProject") + " - ";

      // When the current folder reports null children, no targets are produced.
      if (currentFolder.getChildren(false) != null) {
        boolean indexMetadata = Config.getConfig().isIndexMetadata();
        // Descendants are requested with the excluded and hidden options and handled in parallel,
        // so the constructor below can run on several threads at once.
        Stream<AlbumObject> stream = currentFolder.getDescendants(IncludeOption.EXCLUDED, IncludeOption.HIDDEN).parallelStream();
        if (Config.getConfig().isIndexMetadata()) {
          stream = stream.peek(ao -> ao.getXmpManager()); // Force lazy init of XMP metadata
        }
        return stream.map(ao -> new AlbumObjectTarget(ao, indexMetadata, prefix));
      }
      return Stream.empty();
    }
  }

  /**
   * path holds the full metadata text used for matching, while visiblePath holds the same text
   * passed through trim for display.
   */
  private String path, visiblePath;
  private final AlbumObject ao;

  private AlbumObjectTarget(AlbumObject ao, boolean indexMetadata, String prefix) {
    this.ao = ao;
    this.visiblePath = this.path = prefix + ao.getPathFromRoot();
    if (indexMetadata) {
      String title = ao.getTitle();
      String comment = ao.getComment();
      String keywords = ao.getKeywords();
      // The three fields are joined with "|" as separator; path keeps the whole join, while
      // visiblePath gets it stripped of tags and cut to 60 characters.
      String meta = StringUtil.concat("|", title, comment, keywords);
      visiblePath = visiblePath + ": " + trim(meta);
      path = path + ": " + meta;
    }
  }

  String trim(String text) {
    return StringUtil.limit(StringUtil.stripTags(text).trim(), 60);
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    return visiblePath;
  }

  @Override
  public void open(InputEvent ie) {
    MileNixExplorer albumExplorer = MileNixContext.getInstance().getFrame().albumExplorer;
    AlbumObject parent = ao.getParent();
    // The parent is selected only when it is not already the current folder, so that the item's
    // view can be looked up below.
    if (!parent.equals(albumExplorer.getCurrentFolder())) {
      albumExplorer.selectNode(parent);
    }
    MileNixObject jao = albumExplorer.explorer.getMileNixObject(ao);
    // A null view leaves the explorer unscrolled and unselected.
    if (jao != null) {
      albumExplorer.explorer.scrollRectToVisible(jao.getBounds());
      albumExplorer.explorer.selectionModel.selectSingle(jao);
      // Focus is requested on a later event-queue turn, after the current event has been handled.
      SwingUtilities.invokeLater(() -> albumExplorer.explorer.requestFocusInWindow());
    }
  }

}
