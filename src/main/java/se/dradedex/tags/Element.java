/*
 * Holds one parsed tag: its name, attributes, nested child elements, Section positions for the
 * text before, inside and after it, and flags for two kinds of scriptlet. It can be written back
 * out as indented tag text in which attribute values are quoted and backslash and double quote are
 * escaped with a backslash, the form that AttributeTokenizer's quoted values accept. Children keep
 * their insertion order, while attributes sit in a HashMap, so their output order is not fixed.
 */
package se.dradedex.tags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Element
{
    String name ;
    boolean evalScriptlet= false ;
    boolean definitionScriptlet= false ;
    Section preElement, content, postElement ;
    int postIndex ;
    Map<String, String> attributes= new HashMap<String, String>() ;
    List contentElements ;
    
    public Element()
    {
    }
    
    public Element(String _name)
    {
        name= _name ;
    }
    
    public String getName()
    {
        return name ;
    }
    
    public Section getPreElement()
    {
        return preElement ;
    }
    
    public Section getPostElement()
    {
        return postElement ;
    }
    
    /**
     * Index just past the preElement section; preElement must be set first.
     */
    public int getIndex()
    {
        return preElement.getBeginIndex() + preElement.length() ;
    }
    
    public int getPostIndex()
    {
        return postIndex ;
    }
    
    public Section getContent()
    {
        return content ;
    }

    public List getContentElements()
    {
        return contentElements ;
    }

    public void setContentElements(List ce)
    {
        contentElements= ce ;
    }

    /**
     * Creates the list on first use, so getContentElements returns null until a child is added or
     * a list is set.
     */
    public void addContentElement(Element el)
    {
        if (contentElements == null) contentElements= new LinkedList() ;
        contentElements.add(el) ;
    }

    public Map<String, String> getAttributes()
    {
        return attributes ;
    }

    public void setAttributes(Map attr)
    {
        attributes= attr ;
    }
    
    /**
     * Recreates the map if setAttributes stored null.
     */
    public void setAttribute(String name, String value)
    {
        if (attributes == null) attributes= new HashMap<String, String>() ;
        attributes.put(name, value) ;
    }
    
    public void setAttribute(String name, boolean value)
    {
        // Stored as the text true or false, which is what getBooleanAttribute compares against.
        setAttribute(name, "" + value) ;
    }
    
    public void setAttribute(String name, int value)
    {
        setAttribute(name, "" + value) ;
    }
    
    public String getAttribute(String attr)
    {
        return attributes.get(attr) ;
    }
    
    public boolean getBooleanAttribute(String attr)
    {
        // Only the exact lowercase text true counts; a missing attribute gives false.
        return "true".equals(getAttribute(attr)) ;
    }
    
    public String getAttribute(String attr, String def)
    {
        String val= getAttribute(attr) ;
        return val != null ? val : def ;
    }
    
    public boolean isEvalScriptlet()
    {
        return evalScriptlet ;
    }
    
    public boolean isDefinitionScriptlet()
    {
        return definitionScriptlet ;
    }
    
    public String serialize()
    {
        return serialize(0) ;
    }
    
    /**
     * Writes the opening tag indented by the given number of spaces with every attribute quoted.
     * Then it writes either the children at indent plus two followed by a closing tag, or a
     * self-closing />. Each tag ends its line. For an element named item with id=7, no children
     * and indent 2, the result is two spaces, <item id="7"/>, and a newline.
     */
    public String serialize(int indent)
    {
        StringBuilder buf= new StringBuilder() ;
        buf.append(spaces(indent)).append("<").append(name) ;
        
        Iterator it= attributes.entrySet().iterator() ;
        while (it.hasNext())
        {
            Map.Entry e= (Map.Entry)it.next() ;
            buf.append(" ").append(e.getKey()).append("=\"").append(escape(e.getValue().toString())).append("\"") ;
        }

        if (contentElements != null && contentElements.size() > 0)
        {
            buf.append(">\n") ;

            it= contentElements.iterator() ;
            while (it.hasNext())
            {
                Element el= (Element)it.next() ;
                buf.append(el.serialize(indent + 2)) ;
            }
            
            buf.append(spaces(indent)).append("</").append(name).append(">\n") ;
        }
        else
            buf.append("/>\n") ;

        return buf.toString() ;
    }
    
    /**
     * Puts a backslash before each backslash and double quote, so the text say "hi" becomes say
     * \"hi\".
     */
    private static String escape(String s)
    {
        StringBuilder sb= new StringBuilder() ;
        for (char c : s.toCharArray())
        {
            if (c == '\\' || c == '"') sb.append('\\') ;
            sb.append(c) ;
        }
        return sb.toString() ;
    }
    
    private String spaces(int count)
    {
        StringBuilder buf= new StringBuilder() ;
        for (int i= 0; i < count; i++) buf.append(' ') ;
        return buf.toString() ;
    }
}
