package net.milenix.undo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumObject;

/** Undo and redo of a group and of a move (album objects are faked with a proxy). */
class UndoTest {

    final UndoHandler undo = UndoHandler.getInstance();

    @BeforeEach
    void clear() {
        undo.discardAllEdits();
    }

    @Test
    void groupUndoesAndRedoesAsOne() {
        List<String> list = new ArrayList<>();
        UndoableGroupEdit group = new UndoableGroupEdit("group");
        undo.undoableEditHappened(this, group);
        for (String s : new String[] { "a", "b" }) {
            list.add(s);
            // As the real setters do, the steps report edits again; those must not be recorded.
            undo.undoableEditHappened(this, s, () -> { list.remove(s); undo.undoableEditHappened(this, "x", () -> { }, () -> { }); },
                    () -> list.add(s));
        }
        assertFalse(undo.canUndo(), "an open group cannot be undone");
        group.end();

        undo.undo();
        assertEquals(List.of(), list);
        assertFalse(undo.canUndo());
        undo.redo();
        assertEquals(List.of("a", "b"), list);
        assertFalse(undo.canRedo());
    }

    @Test
    void moveGoesBackAndAgain(@TempDir Path dir) throws Exception {
        Folder a = new Folder(dir.resolve("a")), b = new Folder(dir.resolve("b"));
        Item first = new Item("1.jpg", a), moved = new Item("2.jpg", a), third = new Item("3.jpg", a);

        moved.moveTo(b, "renamed.jpg", -1);
        assertTrue(new File(b.dir, "renamed.jpg").exists());

        undo.undo();
        assertEquals(List.of(first.proxy, moved.proxy, third.proxy), a.children);
        assertTrue(new File(a.dir, "2.jpg").exists());
        assertFalse(new File(b.dir, "renamed.jpg").exists());
        assertTrue(b.children.isEmpty());

        undo.redo();
        assertEquals(List.of(moved.proxy), b.children);
        assertTrue(new File(b.dir, "renamed.jpg").exists());
        assertFalse(undo.canRedo());
    }

    static class Folder {
        final File dir;
        final List<AlbumObject> children = new ArrayList<>();
        final AlbumObject proxy;

        Folder(Path path) throws Exception {
            dir = Files.createDirectories(path).toFile();
            proxy = fake((m, args) -> switch (m) {
                case "getChildren" -> children;
                case "getFile" -> dir;
                default -> null;
            });
            byFolder.add(this);
        }
    }

    static final List<Folder> byFolder = new ArrayList<>();

    /** A file in a folder; moveTo renames it on disk and reports the move like AlbumObjectImpl. */
    class Item {
        String name;
        Folder parent;
        final AlbumObject proxy;

        Item(String name, Folder parent) throws Exception {
            this.name = name;
            this.parent = parent;
            Files.createFile(new File(parent.dir, name).toPath());
            proxy = fake((m, args) -> switch (m) {
                case "getParent" -> this.parent.proxy;
                case "getName" -> this.name;
                case "moveTo" -> {
                    moveTo(folderOf((AlbumObject) args[0]), (String) args[1], (Integer) args[2]);
                    yield null;
                }
                default -> null;
            });
            parent.children.add(proxy);
        }

        void moveTo(Folder to, String newName, int position) throws Exception {
            UndoableMoveEdit edit = new UndoableMoveEdit(proxy, to.proxy, newName, position);
            Files.move(new File(parent.dir, name).toPath(), new File(to.dir, newName).toPath());
            parent.children.remove(proxy);
            to.children.add(position == -1 ? to.children.size() : position, proxy);
            parent = to;
            name = newName;
            undo.undoableEditHappened(proxy, edit);
        }
    }

    static Folder folderOf(AlbumObject ao) {
        return byFolder.stream().filter(f -> f.proxy == ao).findFirst().orElseThrow();
    }

    interface Handler {
        Object call(String method, Object[] args) throws Exception;
    }

    static AlbumObject fake(Handler h) {
        return (AlbumObject) Proxy.newProxyInstance(UndoTest.class.getClassLoader(), new Class<?>[] { AlbumObject.class },
                (p, m, args) -> switch (m.getName()) {
                    case "equals" -> p == args[0];
                    case "hashCode" -> System.identityHashCode(p);
                    case "toString" -> "fake";
                    default -> h.call(m.getName(), args);
                });
    }
}
