package se.dradedex.milenix;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.dradedex.util.FileFilters;

/**
 * A <code>FileFilter</code> used to ignore files 
 * being internal to the engine, such as the "gifs", resource, 
 * thumbnail and slide subdirs and whatever the ignore pattern says. It 
 * also filters out existing files which are neither supported 
 * nor have an icon, as well as control files such as 
 * .jap, .properties and .info files.
 **/
public class AlbumFileFilter implements FileFilter, Serializable
{
  private File outputDir;
  private Set ignoreDirs = new HashSet();
  private Pattern ignorePattern;
  private Pattern includePattern;
  String pageExtension;
  private boolean ignoreControlFiles = true;
  private String resDirName;
  private boolean resDir;
  private AlbumBean engine;
  

  /**
   * Returns true if files with .info, .jap or .properties 
   * extensions are to be ignored. The default is true.
   *
   * @return true to ignore files with .info, .jap or .properties extension
   **/
  public boolean isIgnoreControlFiles()
  {
    return ignoreControlFiles;
  }


  /**
   * Specifies wether files with .info, .jap or .properties 
   * extensions are to be ignored. The default is true. 
   *
   * @param b set to true to ignore files with .info, .jap or .properties extension
   **/
  public void setIgnoreControlFiles( boolean b )
  {
    ignoreControlFiles = b;
  }


  public Set<String> getIgnoreDirs ( )
  {
    return ignoreDirs;
  }


  /**
   * Creates a new <code>AlbumFileFilter</code> from a given engine. This 
   * is the preferred constructor to use since it provides for live updates 
   * from engine.
   *
   * @param engine the engine to configure the filter for
   **/
  public AlbumFileFilter( AlbumBean engine )
  {
    // The listener below refreshes only outputDir when the directory or output directory changes.
    // ignoreDirs, pageExtension and the patterns keep their construction-time values.
    this( engine, engine.getInterpretedOutputDirectory(), engine.getIgnorePattern() );

    PropertyChangeListener listener = new PropertyChangeListener()
    {
      public void propertyChange( PropertyChangeEvent pce )
      {
        outputDir = engine.getInterpretedOutputDirectory();
      }
    };

    engine.addPropertyChangeListener( "directory", listener );
    engine.addPropertyChangeListener( "outputDirectory", listener );
  }

  /**
   * Creates a new <code>AlbumFileFilter</code>.
   *
   * @param engine the engine to configure the filter for
   * @param outputDir the main output directory
   * @param ignorePattern java regular expression for names of files to ignore
   **/
  public AlbumFileFilter( AlbumBean engine, File outputDir, String ignorePattern )
  {
	  this.engine = engine;
    this.pageExtension = engine.getPageExtension();
    // An empty page extension falls back to ".html".
    if(this.pageExtension.length() == 0) {
    	this.pageExtension = ".html";
    }

    if( outputDir != null )
    {
      // With an empty source directory, outputDir is cut to its bare name, so accept rejects it by
      // name rather than by path.
      if ( "".equals(
    		  engine
    		  .getDirectory()
    		  )
      )
        outputDir = new File( outputDir.getName() );
      
      this.outputDir = outputDir;
      
      resDirName = engine.getResourceDirectory();
      // Names are stored in lower case to match the lower-cased lookup in accept. No ignore dirs
      // are added when outputDir is null.
      ignoreDirs.add( resDirName.toLowerCase() );
      ignoreDirs.add( "gifs".toLowerCase() );
      ignoreDirs.add( engine.getThumbnailDirectory().toLowerCase() );
      ignoreDirs.add( engine.getSlideDirectory().toLowerCase() );
      ignoreDirs.add( "hi-res" );
    }
    this.ignorePattern = Pattern.compile( ignorePattern, Pattern.CASE_INSENSITIVE );
    String ip = engine.getIncludePattern();
    // An include pattern is compiled only when non-empty. When set, it alone decides which dotted
    // files pass.
    if(ip != null && ip.length() > 0) {
    	this.includePattern = Pattern.compile(engine.getIncludePattern(), Pattern.CASE_INSENSITIVE);
    }
  }

  @Override
  public boolean accept( File file )
  {
    String name = file.getName();
    Matcher m = ignorePattern.matcher( name );

    // Control files are checked first, so ignoreControlFiles decides for them even if the ignore
    // pattern matches.
    if ( name.endsWith( ".jap" ) || name.endsWith( ".properties" ) || 
    		name.endsWith( ".info" ) || name.equals( ".milenix" ) || 
    		name.equals( "albumfiles.txt" ) )
      return !ignoreControlFiles;
    else if ( m.matches() || (!resDir && name.endsWith(pageExtension)) )
      return false;
    else
    {
      boolean hasDot = name.indexOf( '.' ) != -1;
      // Non-directories with a dot, or existing ones without one, are handled here. Existing
      // dotless files are rejected. Missing dotless names go to the directory checks.
      if ( !file.isDirectory() && ( hasDot || file.exists() ) )
        if ( hasDot )
          if ( includePattern != null ) {
            Matcher includeMatcher = includePattern.matcher(name);
            return includeMatcher.matches() ? true : false;
          }
          else
            return resDir || !file.exists() || FileFilters.isFileSupported( file ) ? true : FileFilters.hasIcon( file );
        else
          return false;
      else if ( outputDir != null )
        if ( !outputDir.isAbsolute() && name.equals( outputDir.getName() ) )
          return false;
        else if ( ignoreDirs.contains( name.toLowerCase() ) || file.equals( outputDir ) )
          return false;
    }

    return true;
  }
  
  public boolean isResDir() {
    return this.resDir;
  }
  
  /**
   * Returns this so the call can be chained after construction.
   */
  public AlbumFileFilter setResDir(boolean resDir) {
    this.resDir = resDir;
    return this;
  }

}
