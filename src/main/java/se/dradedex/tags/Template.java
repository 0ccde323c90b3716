package se.dradedex.tags;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

/**
 * A page template: text with old style "$name" variables. toSection replaces each "$name" whose
 * variable holds a printable value; other names, "${expression}", scriptlets and ja:ignore
 * content are left for the AST.
 */
public class Template
{
    private static final String IGNORE_START= "<ja:ignore", IGNORE_END= "</ja:ignore>" ;

    private final String text ;
    private final File sourceFile ;

    /** Reads the file as UTF-8 (a byte order mark is skipped), or as ISO-8859-1 if it is not valid UTF-8. */
    public Template(File f) throws IOException
    {
        text= decode(Files.readAllBytes(f.toPath())) ;
        sourceFile= f ;
    }

    public Template(Section sec)
    {
        text= sec.toString() ;
        sourceFile= sec.getSourceFile() ;
    }

    private static String decode(byte[] bytes)
    {
        // A leading UTF-8 byte order mark is left out of both decodings.
        int skip= bytes.length >= 3 && bytes[0] == (byte)0xEF && bytes[1] == (byte)0xBB && bytes[2] == (byte)0xBF ? 3 : 0 ;
        ByteBuffer buf= ByteBuffer.wrap(bytes, skip, bytes.length - skip) ;
        try
        {
            // A decoder from newDecoder reports malformed input by throwing instead of replacing
            // it, which is what leads to the fallback.
            return StandardCharsets.UTF_8.newDecoder().decode(buf).toString() ;
        }
        catch (CharacterCodingException ex)
        {
            // ISO-8859-1 maps every byte to a character, so this cannot fail.
            return new String(bytes, skip, bytes.length - skip, StandardCharsets.ISO_8859_1) ;
        }
    }

    /** Values that read well as page text. */
    public static boolean isPrintable(Object o)
    {
        return o instanceof CharSequence || o instanceof Number || o instanceof Boolean
            || o instanceof Character || o instanceof Enum || o instanceof Date ;
    }

    /**
     * The template text, with "$name" replaced by the value of variable name when the variable
     * is printable. A name runs over letters, digits and '_', so "$titleBar" looks up titleBar.
     */
    public Section toSection(Map<String, ?> vars)
    {
        // Without variables or any '$' the text is used unchanged.
        if (vars == null || text.indexOf('$') == -1) return new Section(text, sourceFile) ;
        StringBuilder out= new StringBuilder(text.length()) ;
        int i= 0 ;
        while (i < text.length())
        {
            char c= text.charAt(i) ;
            int skipTo= -1 ;
            // Scriptlets and ja:ignore blocks are copied as they are, so a "$name" inside them is
            // never replaced. A missing end marker copies the rest of the text.
            if (c == '<' && text.startsWith("<%", i))
                skipTo= endOf("%>", i + 2) ;
            else if (c == '<' && text.startsWith(IGNORE_START, i))
                skipTo= endOf(IGNORE_END, i + IGNORE_START.length()) ;
            else if (c == '$' && i + 1 < text.length() && isNameStart(text.charAt(i + 1)))
            {
                // The character at i+1 was already checked as a name start.
                int e= i + 2 ;
                while (e < text.length() && isNamePart(text.charAt(e))) e++ ;
                Object value= vars.get(text.substring(i + 1, e)) ;
                if (value != null && isPrintable(value))
                {
                    out.append(value) ;
                    i= e ;
                    continue ;
                }
                // A missing or non-printable value keeps "$name" in the output, copied in one
                // piece.
                skipTo= e ;
            }
            if (skipTo == -1)
            {
                out.append(c) ;
                i++ ;
            }
            else
            {
                out.append(text, i, skipTo) ;
                i= skipTo ;
            }
        }
        return new Section(out.toString(), sourceFile) ;
    }

    /** Index just past the end marker, or the end of the text when it is missing. */
    private int endOf(String marker, int from)
    {
        int e= text.indexOf(marker, from) ;
        return e == -1 ? text.length() : e + marker.length() ;
    }

    private static boolean isNameStart(char c)
    {
        return Character.isLetter(c) || c == '_' ;
    }

    private static boolean isNamePart(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' ;
    }
}
