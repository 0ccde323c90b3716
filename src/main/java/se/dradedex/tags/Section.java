package se.dradedex.tags;

import java.io.File;

/**
 * A read-only window [begin, end) on a text, with the file the text came from. Subsections share
 * the text, so offsets can be mapped back to lines of the source. Indexes taken and returned by
 * the methods are relative to the start of the section. charAt returns 0 outside the section, so
 * the parser may look one character past the end.
 */
public class Section
{
    private final String text ;
    private final int begin, end ;
    private final File sourceFile ;

    public Section(String text)
    {
        this(text, null) ;
    }

    public Section(String text, File sourceFile)
    {
        this(text, 0, text.length(), sourceFile) ;
    }

    private Section(String text, int begin, int end, File sourceFile)
    {
        this.text= text ;
        this.begin= begin ;
        this.end= end ;
        this.sourceFile= sourceFile ;
    }

    public File getSourceFile()
    {
        return sourceFile ;
    }

    /** Offset of this section in the whole source text. */
    public int getBeginIndex()
    {
        return begin ;
    }

    public int length()
    {
        return end - begin ;
    }

    public char charAt(int index)
    {
        return index >= 0 && index < length() ? text.charAt(begin + index) : 0 ;
    }

    public int indexOf(char c, int from)
    {
        // A negative from is treated as 0, and the search never goes past end.
        for (int i= begin + Math.max(from, 0); i < end; i++)
            if (text.charAt(i) == c) return i - begin ;
        return -1 ;
    }

    public int indexOf(String s)
    {
        return indexOf(s, 0) ;
    }

    public int indexOf(String s, int from)
    {
        int i= text.indexOf(s, begin + Math.max(from, 0)) ;
        // A match that runs past end counts as not found, even if the whole text continues.
        return i != -1 && i + s.length() <= end ? i - begin : -1 ;
    }

    public boolean startsWith(String s, int from)
    {
        // A negative from, or a string longer than the rest of the section, gives false.
        return from >= 0 && from + s.length() <= length() && text.startsWith(s, begin + from) ;
    }

    public Section subsection(int from)
    {
        return subsection(from, length()) ;
    }

    public Section subsection(int from, int to)
    {
        // Bounds are relative to this section and may not go past its end.
        if (from < 0 || to > length() || from > to)
            throw new IndexOutOfBoundsException("Subsection " + from + "-" + to + " of length " + length()) ;
        return new Section(text, begin + from, begin + to, sourceFile) ;
    }

    /** The 1-based line of the source text that holds the given offset of this section. */
    public int getLineNumber(int index)
    {
        int line= 1 ;
        // Counts newlines from the start of the whole text. With text "a\nb", begin 2 and index 0,
        // one newline is passed and the line is 2.
        int stop= Math.min(begin + Math.max(index, 0), text.length()) ;
        for (int i= 0; i < stop; i++)
            if (text.charAt(i) == '\n') line++ ;
        return line ;
    }

    @Override
    public String toString()
    {
        return text.substring(begin, end) ;
    }
}
