package se.dradedex.milenix;

/**
 * A plugin, loaded by PluginManager from the plugins folder (or a skin's main class): it gets the
 * program's PluginContext at start and may veto exiting.
 */
public interface MileNixPlugin {

    void init(PluginContext context);

    /** Called when the program is about to exit; false asks it to stay open. */
    default boolean onExit() {
        return true;
    }
}
