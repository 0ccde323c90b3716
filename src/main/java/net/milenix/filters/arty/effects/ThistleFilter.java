/*
 * Gives a photo an aged, scratched look by converting it to ARGB, remapping its colours through
 * applyColorCurves, and then blending a bundled scratch texture over the result. The texture is
 * turned by a random quarter turn and then stretched over the whole image with an overlay blend at
 * 0.75 opacity.
 */
package net.milenix.filters.arty.effects;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.IOException;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class ThistleFilter extends ArtySupport {
	private int[] pixels;

	@Override
	public String getName() {
		return "Thistle";
	}

	@Override
	public String getDescription() {
		return "Antique, used look with scratches";
	}

	@Override
	public BufferedImage filter(BufferedImage bi, Map map) {
		// The options map is ignored, so both overloads give the same result.
		return filter(bi);
	}

	@Override
	public BufferedImage filter(BufferedImage bi) {
		BufferedImage temp = convertType(bi, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = getPixels(temp);

		pixels = applyColorCurves(pixels, new double[][] {
				{ 0, 210, 255 },
				{ 0, 255 },
				{ 0, 255 } }, new double[][] {
				{ 0, 235, 255 },
				{ 0, 255 },
				{ 0, 191 } });

		temp = setPixels(temp, pixels);

		// Prepare for scratch texture overlay.
		BufferedImage texture = new BufferedImage(temp.getWidth(), temp.getHeight(), temp.getType());
		try {
		    texture = ImageIO.read(getClass().getResource("texture_old_square.jpg"));
		} catch (IOException ex) { new RuntimeException(ex); }

		// Randomly rotate the scratch texture by a multiple of 90 degrees.
		Random generator = new Random();
		// nextInt(4) yields 0 to 3, so the loop adds 0, 90, 180 or 270 degrees; a draw of 2 gives
		// 180 degrees, which becomes pi radians.
		int random = generator.nextInt(4);
		double angle = 0.0;
		for (int i = 0; i < random; i++)
			angle += 90.0;

		angle = angle * Math.PI / 180;

		AffineTransform aff = new AffineTransform();
		// Rotating about the texture's centre turns it in place rather than about its top-left
		// corner.
		aff.rotate(angle, texture.getWidth() / 2.0, texture.getHeight() / 2.0);
		BufferedImageOp bio = new AffineTransformOp(aff, AffineTransformOp.TYPE_BILINEAR);
		texture = bio.filter(texture, null);

		// Overlay texture onto the photo.
		Graphics2D graphics = temp.createGraphics();
		graphics.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 0.75f));
		// Drawing with the photo's width and height stretches the texture over every pixel,
		// whatever the texture's own size.
		graphics.drawImage(texture,0,0,temp.getWidth(),temp.getHeight(),null);

		return temp;
	}
}
