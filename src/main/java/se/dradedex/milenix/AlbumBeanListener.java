/*
 * Callbacks for album making, each with a default body, so an implementation overrides only the
 * events it needs. By default both folder callbacks return proceed, and requestConfirmation
 * answers true without ever calling showDialog.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.util.EventListener;
import java.util.function.Function;

public interface AlbumBeanListener extends EventListener
{
  public default void albumMakingStarted(boolean b){}
  public default void albumMakingDone(boolean b){}
  public default void imageProcessingStarted(AlbumBeanEvent e){}
  public default void imageProcessingFinished(AlbumBeanEvent e){}
  public default void errorOccured(Throwable t, AlbumObject albumObject){}
  public default FolderVisitResult folderProcessingStarted(AlbumObject albumObject){
    return FolderVisitResult.proceed;
  }
  public default FolderVisitResult folderProcessingFinished(AlbumObject albumObject){
    return FolderVisitResult.proceed;
  }
  public default void status(String msg){}
  public default void warning(String msg){}
  public default boolean requestConfirmation(String question, Function<Component, Boolean> showDialog) {
    return true;
  }
}
