package se.dradedex.milenix;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.UIManager;

import se.dradedex.util.LaF;

/**
 * The colors used by MileNix. All color definitions are also stored here.
 * <p>
 * This class is not meant to be instantiated or subclassed
 */
public class MileNixColor {
    private MileNixColor() { }

    /**
     * Gray border around things
     */
    public static Color border = new Color(165, 165, 165);

    /**
     * Gray border around text input things
     */
    public static Color sublimeBorder = Color.decode("#B3B3B3");

    /**
     * Gray border around image display things
     */
    public static Color imageBorder = Color.decode("#dcdcdc");

    /**
     * Background color of image panel
     */
    public static Color imageBackground = Color.decode("#222222");

    /**
     * Gray text in input components
     */
    public static Color textSublimeText = Color.decode("#404040");

    /**
     * Looked up once at class load, so a later look and feel change is not reflected; may be null
     * if the look and feel lacks the key.
     */
    public static Color text = UIManager.getColor("text");
    public static Color textText = UIManager.getColor("textText");
    public static Color window = UIManager.getColor("window");
    public static Color textHighlight = UIManager.getColor("textHighlight");
    public static Color textHighlightText = UIManager.getColor("textHighlightText");
    public static Color textInactiveText = UIManager.getColor("textInactiveText");
    public static Color windowText = UIManager.getColor("windowText");
    public static Color linkText = Color.blue;

    public static Color control = UIManager.getColor("control");
    public static Color controlText = UIManager.getColor("controlText");
    public static Color controlShadow = UIManager.getColor("controlShadow");
    public static Color controlDkShadow = UIManager.getColor("controlDkShadow");
    public static Color controlHighlight = UIManager.getColor("controlHighlight");
    public static Color controlLtHighlight = UIManager.getColor("controlLtHighlight");

    /*
     * Fall back to system colors when the look and feel doesn't define them
     */
    static {
        // Each pair is replaced together, so text and textText always come from the same source,
        // as do window, windowText and controlLtHighlight.
        if (textText == null) {
            textText = SystemColor.textText;
            text = SystemColor.text;
        }
        if (window == null) {
            window = SystemColor.window;
            windowText = SystemColor.windowText;
            controlLtHighlight = SystemColor.controlLtHighlight;
        }
        // Assumes textInactiveText is non-null here; a look and feel without it would fail class
        // initialization.
        if (textInactiveText.getAlpha() < 255) {
            // Flattens a translucent inactive color onto the text background, giving roughly a
            // quarter of its own weight, so it renders the same on any surface.
            textInactiveText = blend(text, textInactiveText, 0.24705882352941178);
            // Rebuilds the color without alpha so the result is fully opaque.
            textInactiveText = new Color(textInactiveText.getRed(),
                    textInactiveText.getGreen(), textInactiveText.getBlue());
        }
    }

   /**
    * Used in the selection rectangle when clicking and dragging over images
    */
   public static final Color rubberBand = new Color(textHighlight.getRed(),
                            textHighlight.getGreen(),
                            textHighlight.getBlue(),
                            70);

   /**
    * Color used for highlighting (selecting) thumbnails in the main window
    */
   public static final Color albumHighlight = dilute(textHighlight, 40);

   /**
    * Color used when the mouse hovers over thumbnails
    */
   public static final Color albumHover = dilute(textHighlight, 19);

   /**
    * Color used when highlighting (selecting) other items in the main window
    */
   public static final Color highlight = dilute(textHighlight, 100);

    static {
        /*
         * Adapt some colors to dark lafs
         */
        if (LaF.isDark()) {
            // This value is overwritten at the end of the block by the look and feel button border
            // color.
            border = Color.decode("#505050");
            linkText = new Color(88, 157, 246);

            sublimeBorder = Color.decode("#515151");
            imageBorder = Color.decode("#505050");
            textSublimeText = Color.decode("#dddddd");
            
            // The final highlight colors above were already computed from the undarkened value, so
            // changing this does not affect them.
            textHighlight = UIManager.getColor("textHighlight").darker();
            textHighlightText = Color.black;
            text = UIManager.getColor("Panel.background").darker();
            imageBackground = UIManager.getColor("Panel.background").darker();
            border = UIManager.getColor("Button.borderColor");
        }
    }

   /**
    * Get the standard color to be used when rendering labels of a given type
    * @param lt type of label
    * @return the color to use
    */
    public static Color getColorFor(Config.LabelType lt) {
        // Title and keyword colors are fixed and do not follow dark mode, unlike the default,
        // which tracks textText.
        switch (lt) {
            case title:
                return Color.blue;
            case keywords:
                return new Color(0, 128, 0);
            default:
                return textText;
        }
    }

    /**
     * Calculate the NTSC corrected gray level value of a color
     * @param c color to convert
     * @return 0..255 representing the gray level
     */
    public static int grayLevel(Color c) {
        // Weights sum to 100, so the result stays in 0..255; e.g. pure red (255,0,0) gives 76.
        return (c.getRed() * 30 + c.getGreen() * 59 + c.getBlue() * 11) / 100;
    }

    /**
     * Darken a color by some amount
     * @param c the color to darken
     * @param percent amount in range 0..100 to darken by
     * @return a darkened color
     */
    public static Color darken(Color c, int percent) {
        // A percent outside 0..100 yields components outside 0..255 and the Color constructor
        // throws.
        int left = 100 - percent;
        return new Color(c.getRed() * left / 100,
                c.getGreen() * left / 100,
                c.getBlue() * left / 100,
                c.getAlpha());
    }

    /**
     * Blend two colors into one
     * @param c1 first color
     * @param c2 second color
     * @return blended color
     */
    public static Color blend(Color c1, Color c2) {
        // Equal-weight average including alpha; e.g. 255 and 0 give 127 because integer division
        // truncates.
        return new Color((c1.getRed() + c2.getRed()) / 2, 
                (c1.getGreen() + c2.getGreen()) / 2, 
                (c1.getBlue() + c2.getBlue()) / 2,
                (c1.getAlpha() + c2.getAlpha()) / 2);
    }

    /**
     * Blend two colors into one with a given weight
     * @param c1 first color
     * @param c2 second color
     * @param a weight distributed between the colors, 0..1
     * @return blended color
     */
    public static Color blend(Color c1, Color c2, double a) {
        // The weight a goes to c2 and 1-a to c1, so a=0 returns c1 and a=1 returns c2; values are
        // truncated, not rounded.
        double b = 1.0 - a;

        if (c1 == null) {
            throw new NullPointerException("Color c1 is null");
        }
        if (c2 == null) {
            throw new NullPointerException("Color c2 is null");
        }

        return new Color((int) (c1.getRed() * b + c2.getRed() * a), 
                (int) (c1.getGreen() * b + c2.getGreen() * a), 
                (int) (c1.getBlue() * b + c2.getBlue() * a),
                (int) (c1.getAlpha() * b + c2.getAlpha() * a));
    }

    // Blend the color towards the text color until its gray level is within the given distance
    private static Color dilute(Color c, int distance) {
        int targetLevel = grayLevel(text);

        while (Math.abs(targetLevel - grayLevel(c)) > distance) {
            c = blend(c, text);
        }
        return c;
    }
}
