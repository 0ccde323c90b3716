/*
 * Cross-fades a centred strip of award images, one at a time. A hierarchy listener starts a daemon
 * thread when the component becomes visible and interrupts it when it is hidden. That thread
 * repaints every 40 ms while alpha is non-negative. Each paint draws the current award at alpha
 * and the next award at 1 − alpha, then lowers alpha. After a fade, the thread pauses, resets
 * alpha and advances Awards.
 */
package se.dradedex.milenix;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.HierarchyEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Displays the awards one at a time with smooth transitions
 * between them
 */
public class JAwardsBadge extends JComponent {
    /**
     * Opacity of the current award; it drops below zero to signal the end of a fade and is clamped
     * when painting.
     */
    private float alpha = 1f;
    private Awards awards = new Awards();

    public JAwardsBadge() {
        // Reacts only to showing changes, so the animator thread exists only while the badge is on
        // screen.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                animate(isShowing());
            }
        });
    }

    private Thread animator;

    public void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        float clampedAlpha = alpha;
        if (clampedAlpha < 0)
            clampedAlpha = 0f;
        else if (clampedAlpha > 1f)
            clampedAlpha = 1f;
        ImageIcon award = awards.getCurrentAward();

        if (award != null) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clampedAlpha));
            g.drawImage(award.getImage(), (getWidth() - award.getIconWidth()) / 2, (getHeight() - award.getIconHeight()) / 2, null);
        }

        award = awards.getNextAward();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f - clampedAlpha));
        g.drawImage(award.getImage(), (getWidth() - award.getIconWidth()) / 2, (getHeight() - award.getIconHeight()) / 2, null);
        // Alpha is lowered on every paint, not on every timer tick, so any extra repaint also
        // speeds up the fade; about 21 paints take it from 1 below 0.
        alpha -= 0.05f;
    }

    private void animate(boolean animate) {
        if (animate) {
            animator = new Thread("Splash animator") {
                public void run() {
                    try {
                        for (;;) {
                            // At 40 ms per repaint, a fade lasts roughly 0.85 s before the 2.5 s
                            // hold.
                            if (alpha >= 0) {
                                sleep(40);
                                repaint();
                            } else {
                                sleep(2500);
                                alpha = 1f;
                                awards.nextAward();
                            }
                        }
                    } catch (InterruptedException e) {
                        // exit
                    }
                }
            };
            animator.setDaemon(true);
            animator.start();
        } else if (animator != null) {
            animator.interrupt();
        }
    }

    private static class Awards {
        // Available awards
        String[] awards = { "aboutcom.png", "brothersoft.png", "chipde.png", "downloadcom.png", "macupdate.png", "trustpilot.png" };
        // Current award
        int currentAward = 0;
        // Incremented each time the next award is selected
        private int requestCount = 1;

        public Awards() {
            // Get a pseudo random number
            currentAward = (int) ((System.currentTimeMillis() / 1000) % awards.length);
        }

        /**
         * Get current award icon. No award icon is returned before
         * the first switch to the next award.
         * @return award icon
         */
        public ImageIcon getCurrentAward() {
            // Before the first switch nothing is drawn underneath, so the first fade brings the
            // next award in from empty.
            if (requestCount == 1)
                return null;
            else
                return new ImageIcon(getClass().getResource("images/awards/" + awards[currentAward]));
        }

        /**
         * Get next award icon.
         * @return award icon
         */
        public ImageIcon getNextAward() {
            int nextIndex = currentAward + 1;
            // Wraps around, so after the last award (index 5) the next is index 0.
            if (nextIndex >= awards.length)
                nextIndex = 0;
            return new ImageIcon(getClass().getResource("images/awards/" + awards[nextIndex]));
        }

        /**
         * Select next award.
         */
        public void nextAward() {
            requestCount++;
            currentAward++;
            if (currentAward >= awards.length)
                currentAward = 0;
        }
    }
}
