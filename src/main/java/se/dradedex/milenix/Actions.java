package se.dradedex.milenix;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.swing.Action;

/** The program's actions by name, for plugins and scripts: the public Action fields of the explorer. */
public class Actions {

    private final MileNixContext context;

    public Actions(MileNixContext context) {
        this.context = context;
    }

    /** The explorer's public action of that field name (e.g. "addAction"), null when none. */
    public Action get(String name) {
        // No explorer yet means no actions, not an error.
        Object explorer = context.getExplorer();
        if (explorer == null) {
            return null;
        }
        try {
            // getField finds only public fields, inherited ones included.
            Field f = explorer.getClass().getField(name);
            // Static fields are skipped even when Action-typed. A matching field that holds null
            // yields null.
            if (Action.class.isAssignableFrom(f.getType()) && !Modifier.isStatic(f.getModifiers())) {
                return (Action) f.get(explorer);
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }
}
