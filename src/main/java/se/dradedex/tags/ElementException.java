package se.dradedex.tags;

import java.io.File;

/**
 * A template or markup error. When a section is given, the message names the source file and the
 * line of the error.
 */
public class ElementException extends Exception
{
    private File sourceFile ;
    /**
     * -1 until a constructor that takes a section sets it.
     */
    private int lineNumber= -1 ;

    public ElementException(String message)
    {
        super(message) ;
    }

    public ElementException(String message, Section sec)
    {
        // Offset 0 reports the line where the section begins.
        this(message, sec, 0) ;
    }

    public ElementException(String message, Section sec, int offset)
    {
        super(message + location(sec, offset)) ;
        if (sec != null)
        {
            sourceFile= sec.getSourceFile() ;
            lineNumber= sec.getLineNumber(offset) ;
        }
    }

    public ElementException(Throwable cause)
    {
        // No section is given here, so the message has no location and lineNumber stays -1.
        super(cause) ;
    }

    private static String location(Section sec, int offset)
    {
        if (sec == null) return "" ;
        String file= sec.getSourceFile() != null ? sec.getSourceFile().getName() + ", " : "" ;
        return " (" + file + "line " + sec.getLineNumber(offset) + ")" ;
    }

    /** The template file, or null when unknown. */
    public File getSourceFile()
    {
        return sourceFile ;
    }

    /** The 1-based line in the template, or -1 when unknown. */
    public int getLineNumber()
    {
        return lineNumber ;
    }
}
