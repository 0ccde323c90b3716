/*
 * Static helpers that return the user's pictures, music and desktop folder paths by passing a
 * CSIDL constant to JNA's Windows folder lookup.
 */
package se.dradedex.milenix;

import com.sun.jna.platform.win32.ShlObj;

/** The user's Windows folders, read through JNA's Shell32Util (Windows only). */
public class Shell32Util {

    /**
     * Private, so the class is only used through its static methods.
     */
    private Shell32Util() {
    }

    public static String getMyPicturesPath() {
        return com.sun.jna.platform.win32.Shell32Util.getFolderPath(ShlObj.CSIDL_MYPICTURES);
    }

    public static String getMyMusicPath() {
        return com.sun.jna.platform.win32.Shell32Util.getFolderPath(ShlObj.CSIDL_MYMUSIC);
    }

    public static String getDesktopPath() {
        return com.sun.jna.platform.win32.Shell32Util.getFolderPath(ShlObj.CSIDL_DESKTOPDIRECTORY);
    }
}
