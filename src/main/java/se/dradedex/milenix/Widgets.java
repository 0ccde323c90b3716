package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reads the widget list of the site's widget API reply. */
public class Widgets {

    private Widgets() {
    }

    /**
     * One Widget per &lt;widget&gt; element. Each value (id, name, description, icon, active) is
     * read from the attribute of that name or else from the child element of that name.
     */
    public static List<Widget> parseWidgetXML(NodeList nodes) {
        List<Widget> widgets = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Text and comment nodes in the list are skipped.
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String active = value(e, "active");
            widgets.add(new Widget(value(e, "id"), value(e, "name"), value(e, "description"), value(e, "icon"),
                    active == null || active.isEmpty() ? null : Boolean.valueOf(active)));
        }
        return widgets;
    }

    private static String value(Element e, String name) {
        if (e.hasAttribute(name)) {
            return e.getAttribute(name);
        }
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // match in document order is used. Child text is trimmed, but attribute values are not.
        NodeList children = e.getElementsByTagName(name);
        return children.getLength() > 0 ? children.item(0).getTextContent().trim() : null;
    }
}
