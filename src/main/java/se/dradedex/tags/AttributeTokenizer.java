/*
 * Reads name and value pairs of tag attributes from a character buffer, moving one offset forward
 * as it goes. Callers loop on hasMoreTokens, then nextName, then nextValue. hasMoreTokens stops at
 * the first slash, greater-than or less-than sign, so reading ends where the tag closes. A value
 * is either quoted, with its backslash escapes undone by StringUtil.unescape, or bare, ending at
 * whitespace or '>'. In both forms an embedded <% ... %> scriptlet is skipped whole.
 */
package se.dradedex.tags;

import java.util.NoSuchElementException;
import java.util.Properties;

import se.dradedex.util.StringUtil;

public class AttributeTokenizer
{
    // Algorithm:
    //
    // - Read name 
    // - Stop when whitespace
    // - Read value
    // - If not '"' stop when whitespace or '>'
    // - If '"' stop when '"'
    // - Repeat until end of tag or whitespace
    
    private char[] buf ;
    /**
     * Index of the next character to read; it becomes -1 when only whitespace remains.
     */
    int offset= 0 ;
    
    public AttributeTokenizer(String text)
    {
        buf= text.toCharArray() ;
    }
    
    public AttributeTokenizer(String text, int startPosition)
    {
        buf= text.toCharArray() ;
        offset= startPosition ;
    }
    
    /**
     * A name without a value is stored as true, so for a=1 b the result maps a to 1 and b to true.
     * A repeated name keeps its last value.
     */
    public static Properties getProperties(String text)
        throws ElementException
    {
        Properties p= new Properties() ;
        AttributeTokenizer tokens= new AttributeTokenizer(text) ;
        while (tokens.hasMoreTokens())
        {
            String n= tokens.nextName() ;
            String v= tokens.nextValue() ;
            p.setProperty(n, v == null ? "true" : v) ;
        }
        return p ;
    }

    public int getPosition()
    {
        return offset ;
    }
    
    private boolean isWhiteSpace(char c)
    {
        if (c == ' ' || c == '\r' || c == '\n' || c == '\t' || c == '\f') return true ;
        return false ;
    }
    
    public boolean hasMoreTokens()
    {
        offset= skipWhiteSpace() ;
        return offset != -1 && buf[offset] != '/' && buf[offset] != '>' && buf[offset] != '<' ;
    }
    
    public int skipWhiteSpace()
    {
        for (int i= offset; i < buf.length; i++)
            if (!isWhiteSpace(buf[i])) return i ;
        return -1 ;
    }

    /**
     * Returns the index of the first character that ends a name, or buf.length if none does; for
     * a="x" read from offset 0 that is 1.
     */
    public int skipPastName()
    {
        int i ;
        for (i= offset; i < buf.length; i++)
            if (isWhiteSpace(buf[i]) || buf[i] == '=' || buf[i] == '/' || buf[i] == '>') break ;
        return i ;
    }

    /**
     * Returns the index just past %>, or -1 when the scriptlet is never closed.
     */
    public int skipPastScriptlet(int i)
    {
        for (; i < buf.length - 1; i++)
            if (buf[i] == '%' && buf[i + 1] == '>')
                return i + 2 ;
        return -1 ;
    }

    public int skipPastValue()
    {
        int i ;
        for (i= offset; i < buf.length; i++)
        {
            if (isWhiteSpace(buf[i]) || buf[i] == '>') break ;
            // Whitespace or '>' inside a scriptlet does not end the value, so for x=<%a > b%> the
            // whole scriptlet stays in the value. An unclosed scriptlet makes the value run to the
            // end of the buffer.
            if (buf[i] == '<' && i < buf.length - 1 && buf[i + 1] == '%') // Scriptlet
            {
                int end= skipPastScriptlet(i + 2) ;
                if (end == -1) return buf.length ;
                // Minus one because the loop's increment then moves i onto the character just
                // after %>.
                i= end - 1 ;
            }
        }
        return i ;
    }

    public int skipPastQuotation()
    {
        for (int i= offset; i < buf.length; i++)
        {
            // A backslash makes the next character literal, so \" does not close the value but \\"
            // does. The index returned is one past the closing quote.
            if (buf[i] == '\\') { i++ ; continue ; }
            if (buf[i] == '"') return i + 1 ;
            if (buf[i] == '<' && i < buf.length - 1 && buf[i + 1] == '%') // Scriptlet
            {
                int end= skipPastScriptlet(i + 2) ;
                // An unclosed scriptlet is treated like an unclosed quote.
                if (end == -1) return -1 ;
                i= end - 1 ;
            }
        }
        return -1 ;
    }

    public String nextName()
        throws ElementException
    {
        offset= skipWhiteSpace() ;
        // Thrown, with an empty message, when nothing but whitespace is left.
        if (offset == -1) throw new ElementException("") ;
        int endOffset= skipPastName() ;
        String s= new String(buf, offset, endOffset - offset) ;
        offset= endOffset ;
        return s ;
    }
    
    public String nextValue()
        throws NoSuchElementException, ElementException
    {
        // Look for equal sign and then for begin of value.
        int nextOffset= skipWhiteSpace() ;
        if (nextOffset == -1) return null ;
        offset= nextOffset ;
        // No '=' means the name stands alone; offset stays on the next token, ready for the next
        // nextName.
        if (buf[offset] == '/' || buf[offset] == '>') return null ;
        if (offset == buf.length || buf[offset] != '=') return null ;
        offset++ ;
        offset= skipWhiteSpace() ;
        if (buf[offset] == '"')
        {
            offset++ ;
            int endOffset= skipPastQuotation() ;
            if (endOffset == -1)
                throw new ElementException("No matching closing quote for attribute value") ;
            // The span leaves out both quotes: offset is past the opening one and endOffset past
            // the closing one, hence the minus one. For "ab" at indexes 2 to 5, offset is 3,
            // endOffset 6, and the length 2.
            String value= StringUtil.unescape(new String(buf, offset, endOffset - offset - 1)) ;
            offset= endOffset ;
            return value ;
        }
        else
        {
            int endOffset= skipPastValue() ;
            String value= new String(buf, offset, endOffset - offset) ;
            offset= endOffset ;
            return value ;
        }
    }
}
