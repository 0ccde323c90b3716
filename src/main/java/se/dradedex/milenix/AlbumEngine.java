/*
 * Declares the settings and entry points an album maker exposes: listener registration, skin and
 * style, variable maps, source and output directories, and the two make calls. The maps are raw
 * types, so no key or value types are enforced at this level, and setLimit has no matching getter.
 */
package se.dradedex.milenix;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.script.ScriptException;

import se.dradedex.tags.ElementException;

/**
 * A basic interface to the AlbumBean.
 */
public interface AlbumEngine
{

  public void addAlbumBeanListener(AlbumBeanListener l);
  public void removeAlbumBeanListener(AlbumBeanListener l);

  public void setSkin(String s);

  public String getSkin();

  public void setStyle(String s);
  
  public String getStyle();

  public void setSkinVariables(Map m);

  public Map getSkinVariables();

  public void setUserVariables(Map m);
  
  public Map getUserVariables();
  
  public void setProperties(Properties props);

  public void setDirectory(String directory);
  
  public String getDirectory();
  
  public void setOutputDirectory(String outputDir);
  
  public String getOutputDirectory();

  public void setAppendImages( boolean b );
  
  public boolean isAppendImages();

  public void setLimit(int i);
  

  /**
   * Both make calls declare the same checked exceptions, so a caller can handle either one in the
   * same way.
   */
  public MakeResult makeAlbum() throws 
  	IllegalArgumentException, 
  	IOException, 
  	OperationAbortedException, 
  	ElementException,
  	ScriptException;
  
  public MakeResult smartMakeAlbum() throws 
  	IllegalArgumentException, 
  	IOException, 
  	OperationAbortedException, 
  	ElementException,
  	ScriptException;
}
