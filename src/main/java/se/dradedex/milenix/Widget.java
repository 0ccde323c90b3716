package se.dradedex.milenix;

import java.io.Serializable;

/** An album widget offered by the site, and whether it is switched on for the album. */
public class Widget implements Serializable {
    /**
     * A fixed id keeps stored widgets readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String description;
    private final String icon;
    /**
     * A Boolean, so null can stand for no value. Widgets passes null when active is missing or
     * empty.
     */
    private Boolean active;

    public Widget(String id, String name, String description, String icon, Boolean active) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** Address of the widget's icon. */
    public String getIcon() {
        return icon;
    }

    /** Whether the widget is on for the album; null when the site did not say. */
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
