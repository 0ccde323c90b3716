/*
 * Keeps one shared, ordered list of filter plugin class names, reached through a lazily created
 * single instance from getInstance. Callers register names with addFilterClass, and sort then
 * moves the known filters to the front in a fixed sequence, with every other name following in
 * registration order.
 */
package se.dradedex.milenix;

import java.util.LinkedList;
import java.util.List;

public class FilterPluginList
{
    private static FilterPluginList instance;
    /**
     * sort replaces this list with a new one. A list obtained from getFilterClasses before sorting
     * is the old object, which sort leaves holding only the unmatched names.
     */
    private List<String> filterClasses = new LinkedList<>();

    private FilterPluginList()
    {
    }

    public void addFilterClass(String className)
    {
        filterClasses.add(className);
    }

    public List<String> getFilterClasses()
    {
        return filterClasses;
    }

    public static FilterPluginList getInstance()
    {
        if (instance == null)
        {
            instance = new FilterPluginList();
        }
        return instance;
    }

    public void sort()
    {
        LinkedList<String> sorted = new LinkedList<>();

        // Order the different transform filters according to their design
        move("net.milenix.filters.CroppingFilterPlugin", sorted);
        move("net.milenix.filters.StraightenFilterPlugin", sorted);
        move("net.milenix.filters.FlipFilterPlugin", sorted);

        move("net.milenix.filters.auto.AutoCorrectionPlugin", sorted);
        move("net.milenix.filters.ColorAdjustmentFilterPlugin", sorted);
        move("net.milenix.filters.GammaFilterPlugin", sorted);
        move("net.milenix.filters.RegionPixelateFilterPlugin", sorted);
        move("net.milenix.filters.RedEyeFilterPlugin", sorted);

        move("net.milenix.filters.GrayScaleFilterPlugin", sorted);
        move("net.milenix.filters.SepiaFilterPlugin", sorted);
        move("net.milenix.filters.SharpenFilterPlugin", sorted);
        move("net.milenix.filters.BlurFilterPlugin", sorted);
        move("net.milenix.filters.InvertFilterPlugin", sorted);
        move("net.milenix.filters.PixelateFilterPlugin", sorted);

        move("net.milenix.filters.TextFilterPlugin", sorted);
        move("net.milenix.filters.arty.ArtyPlugin", sorted);

        // Whatever move did not take follows the fixed order unchanged: names outside that order,
        // and any second copy of a name.
        sorted.addAll(filterClasses);
        filterClasses = sorted;
    }

    private void move(String name, LinkedList<String> to)
    {
        // remove drops only the first match and reports whether one existed, so a name that was
        // never registered is skipped without leaving a gap.
        if (filterClasses.remove(name))
        {
            to.add(name);
        }
    }
}
