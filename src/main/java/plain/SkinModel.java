/*
 * Holds one set of display settings, each with a default value, as public fields grouped by type
 * into text, switches and numbers. Callers read and assign the fields directly; there are no
 * methods, so no call order applies and nothing is checked.
 */
package plain;

/**
 * With no constructor, each new instance starts with the defaults below, and later assignments
 * change only that instance.
 */
public class SkinModel {

  /**
   * Colours are hex strings, mostly six digits; lightboxBgColor has eight. lightboxItems holds two
   * tab-separated entries, fileTitle and comment. fontFamily holds a comma-separated font list
   * with embedded quotes.
   */
  public String 
      accentColor                         = "#8a7654",
      afterLast                           = "ask",
      borderColor                         = "#222222",
      folderIconStyle                     = "blue",
      folderPlacement                     = "sidebar",
      fontFamily                          = "\"Helvetica Neue\", Helvetica, Arial, sans-serif",
      language                            = "milenix",
      lightboxBgColor                     = "#fa111111",
      lightboxItems                       = "fileTitle\tcomment",
      lightboxItemsDisplay                = "all",
      mapType                             = "hybrid",
      mapsApiKey                          = "",
      pageBgColor                         = "#f8f8f8",
      pagePlacement                       = "sidebar",
      secondaryBgColor                    = "#f8f8f8",
      secondaryTextColor                  = "#222222",
      sidebarBgColor                      = "#f8f8f8",
      sidebarTextColor                    = "#222222",
      textColor                           = "#222222",
      thumbnailItems                      = "fileTitle",
      thumbnailItemsDisplay               = "firstFound",
      webLocationPlacement                = "sidebar";
  
  /**
   * Four switches default to true: foldersAboveIfNoImages, fullScreenLightboxMobilesOnly,
   * justifyThumbs and showFolderInfo. Every other switch starts false, so all share buttons and
   * the slideshow begin off.
   */
  public boolean 
      dropShadow                          = false,
      fixedShapeThumbs                    = false,
      foldersAboveIfNoImages              = true,
      fullScreenLightbox                  = false,
      fullScreenLightboxMobilesOnly       = true,
      justifyThumbs                       = true,
      navigationCollapsed                 = false,
      navigationThumbs                    = false,
      shareEmail                          = false,
      shareFacebook                       = false,
      shareLink                           = false,
      shareLinkedIn                       = false,
      sharePinterest                      = false,
      shareReddit                         = false,
      shareTwitter                        = false,
      showAlbumDescription                = false,
      showAlbumTitle                      = false,
      showFolderInfo                      = true,
      useDownloadBtn                      = false,
      useLineborder                       = false,
      useLocation                         = false,
      usePhotodata                        = false,
      useSlideshow                        = false;
  
  /**
   * These numbers carry no range check, so zero or negative values are stored unchanged, and any
   * limits must be applied by the code that reads them.
   */
  public int
      albumFontSize                       = 16,
      borderPadding                       = 3,
      borderRounding                      = 0,
      borderWidth                         = 1,
      contentPadding                      = 36,
      fontWeight                          = 300,
      mapZoom                             = 16,
      slideshowDelay                      = 3000,
      thumbSpacing                        = 8;
  
}
