package se.dradedex.milenix;

/** Output size of processed videos. original keeps the size, noProcessing copies the file. */
public enum VideoResolution {
    /**
     * original and noProcessing carry a 0 by 0 size, which is not a real frame size and must not
     * be scaled to.
     */
    p360(640, 360), p480(854, 480), p720(1280, 720), p1080(1920, 1080), original(0, 0), noProcessing(0, 0);

    private final int width;
    private final int height;

    VideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // The label is looked up by constant name, for example the key "videoResolution.p720".
        return Msg.get("videoResolution." + name());
    }
}
