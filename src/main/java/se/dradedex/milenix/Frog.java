/*
 * Plays the bundled ribbit sound through a JavaFX AudioClip, silently ignoring a resource that
 * cannot be turned into a URI.
 */
package se.dradedex.milenix;

import java.net.URISyntaxException;

import javafx.scene.media.AudioClip;

public class Frog
{
    public void ribbit()
    {
        try
        {
            AudioClip ac = new AudioClip(Frog.class.getResource("ribbit.wav").toURI().toString());
            ac.play();
        }
        catch (URISyntaxException ex)
        {
        }
    }
}
