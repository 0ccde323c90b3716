/*
 * Carries progress for one step of album making: counters for the images and files processed so
 * far with their totals, and the album directory as text and, from the first constructor only, as
 * a File. A listener that receives the event can call abortProcessing, which sets a flag that the
 * sender reads back through isAborted on the same object.
 */
package se.dradedex.milenix;

import java.io.File;
import java.util.EventObject;

public class AlbumBeanEvent extends EventObject
{
  private static final long serialVersionUID = 468357792647540656L;
  /**
   * Unlike the other payload fields, msg is public and not final, so it can be replaced after
   * construction.
   */
  public String msg = ""; 
  public final int imageNum;
  public final int imageSum;
  public final int processedFiles;
  public final int totalFiles;
  public final String directory;
  public final File dir; // Current album directory
  
  private boolean abort = false;
  
  public AlbumBeanEvent(
      Object source, 
      File dir, 
      String directory, 
      String msg, 
      int imageNum, 
      int imageSum, 
      int processedFiles, 
      int totalFiles){
    super(source);
    this.dir = dir;
    this.directory = directory;
    this.msg = msg;
    this.imageNum = imageNum;
    this.imageSum = imageSum;
    this.processedFiles = processedFiles;
    this.totalFiles = totalFiles;
  }
  
  public AlbumBeanEvent(
      Object source, 
      String directory, 
      String msg, 
      int imageNum,
      int imageSum,
      int processedFiles, 
      int totalFiles){
    super(source);
    // This form takes no File, so dir is null and readers must rely on the directory string.
    this.dir = null;
    this.directory = directory;
    this.msg = msg;
    this.imageNum = imageNum;
    this.imageSum = imageSum;
    this.processedFiles = processedFiles;
    this.totalFiles = totalFiles;
  }
  
  public void abortProcessing(){
    abort = true;
  }
  
  public boolean isAborted(){
    return abort;
  }

  @Override
  public String toString() {
    return "AlbumBeanEvent{" + "msg=" + msg + ", imageNum=" + imageNum + ", imageSum=" + imageSum + ", processedFiles=" + processedFiles + ", totalFiles=" + totalFiles + ", directory=" + directory + ", dir=" + dir + '}';
  }
}
