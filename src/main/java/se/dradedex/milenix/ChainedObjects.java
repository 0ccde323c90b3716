package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import se.dradedex.util.IO;

/**
 * Previous/next navigation that crosses folder boundaries (directory chaining). Folders are put
 * into chains by the subclass; the slides of a chain run on from one folder into the next.
 * Paths are relative links from the page of the object asked about: index pages for folders,
 * slide pages (in the slides directory) for other objects.
 */
public abstract class ChainedObjects {

    protected final AlbumBean engine;
    /** Neighbours of each chained folder and object. */
    private final Map<AlbumObject, AlbumObject> previous = new IdentityHashMap<>();
    /**
     * Identity maps key objects by reference, not equals, so two equal objects in different places
     * keep their own neighbours. Folders and slides share these maps.
     */
    private final Map<AlbumObject, AlbumObject> next = new IdentityHashMap<>();

    protected ChainedObjects(AlbumObject root, AlbumBean engine) {
        this.engine = engine;
        if (root != null) {
            // Folders are linked only within their chain. The slides of all folders in the chain
            // are then linked as one list, so the last slide of a folder leads to the first slide
            // of the next folder in the chain.
            for (List<AlbumObject> chain : chains(root)) {
                link(chain);
                List<AlbumObject> slides = new ArrayList<>();
                for (AlbumObject folder : chain) {
                    slides.addAll(slidesOf(folder));
                }
                link(slides);
            }
        }
    }

    /** The folder chains, each in navigation order. */
    protected abstract List<List<AlbumObject>> chains(AlbumObject root);

    /** The included subfolders of folder in album order. */
    protected static List<AlbumObject> subfolders(AlbumObject folder) {
        List<AlbumObject> children = folder.getChildren(true);
        // A folder without a child list counts as having no subfolders.
        if (children == null) {
            return Collections.emptyList();
        }
        List<AlbumObject> result = new ArrayList<>();
        for (AlbumObject ao : children) {
            if (ao.isFolder() && ao.isIncluded()) {
                result.add(ao);
            }
        }
        return result;
    }

    private static List<AlbumObject> slidesOf(AlbumObject folder) {
        List<AlbumObject> children = folder.getChildren(true);
        List<AlbumObject> result = new ArrayList<>();
        if (children != null) {
            for (AlbumObject ao : children) {
                // Web pages are left out of the slide sequence, so previous and next step over
                // them.
                if (!ao.isFolder() && ao.isIncluded() && ao.getCategory() != Category.webPage) {
                    result.add(ao);
                }
            }
        }
        return result;
    }

    private void link(List<AlbumObject> list) {
        // The first element gets no previous and the last gets no next. An object put in two lists
        // keeps the neighbours from the later list.
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                previous.put(list.get(i), list.get(i - 1));
            }
            if (i < list.size() - 1) {
                next.put(list.get(i), list.get(i + 1));
            }
        }
    }

    /** The previous folder (index) or object (slide) in the chain, or null. */
    public AlbumObject getPrevious(AlbumObject ao, boolean index) {
        return previous.get(ao);
    }

    public AlbumObject getNext(AlbumObject ao, boolean index) {
        return next.get(ao);
    }

    /** Link from ao's page to the previous one's page, or null when there is none. */
    public String getPreviousPath(AlbumObject ao, boolean index) {
        return pathBetween(ao, getPrevious(ao, index), index);
    }

    public String getNextPath(AlbumObject ao, boolean index) {
        return pathBetween(ao, getNext(ao, index), index);
    }

    private String pathBetween(AlbumObject from, AlbumObject to, boolean index) {
        if (to == null) {
            return null;
        }
        // For slides the paths compare the parent folders; for index pages they compare the
        // folders themselves.
        AlbumObject fromFolder = index ? from : from.getParent();
        AlbumObject toFolder = index ? to : to.getParent();
        List<String> a = webPath(fromFolder);
        List<String> b = webPath(toFolder);
        // common is the number of leading folder names both paths share. Take a slide in
        // 2020/spring and one in 2020/summer: common is 1, so the link is "../" for the slides
        // directory, then "../", then "summer/", then the slide directory and the slide name.
        int common = 0;
        while (common < a.size() && common < b.size() && a.get(common).equals(b.get(common))) {
            common++;
        }
        StringBuilder sb = new StringBuilder();
        if (!index) {
            sb.append("../"); // out of the slides directory
        }
        for (int i = common; i < a.size(); i++) {
            sb.append("../");
        }
        for (int i = common; i < b.size(); i++) {
            sb.append(IO.urlEncode(b.get(i))).append('/');
        }
        PageNamer namer = engine.getPageNamer();
        if (index) {
            // Index links always point to page 0 of the target folder's index.
            sb.append(IO.urlEncode(namer.getIndexName(to.getFile(), 0)));
        } else {
            sb.append(IO.urlEncode(engine.getSlideDirectory())).append('/')
              .append(IO.urlEncode(namer.getSlideName(to.getFile())));
        }
        return sb.toString();
    }

    /** Output folder names from the root down to folder. */
    private static List<String> webPath(AlbumObject folder) {
        List<String> names = new ArrayList<>();
        // The root has no parent and adds no name, so its pages are the top of the output.
        for (AlbumObject f = folder; f != null && f.getParent() != null; f = f.getParent()) {
            names.add(0, f.getName());
        }
        return names;
    }
}
