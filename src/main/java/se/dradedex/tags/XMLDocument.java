package se.dradedex.tags;

/**
 * An XML document made of one root element, written with an XML declaration.
 */
public class XMLDocument
{
    private final Element root ;

    public XMLDocument(Element root)
    {
        this.root= root ;
    }

    public String serialize()
    {
        // The declaration is always followed by a newline before the root.
        return "<?xml version=\"1.0\"?>\n" + root.serialize() ;
    }
}
