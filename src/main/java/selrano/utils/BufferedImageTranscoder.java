/*
 * Batik calls createImage for a canvas and writeImage with the rendered result; the result is kept
 * here instead of being written to the output, so getBufferedImage returns null until a transcode
 * has finished.
 */
package selrano.utils;

import java.awt.image.BufferedImage;

import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * Batik transcoder which keeps the rendered SVG as a {@link BufferedImage}.
 */
public class BufferedImageTranscoder extends ImageTranscoder {

	private BufferedImage img = null;

	@Override
	public BufferedImage createImage(int width, int height) {
		// ARGB keeps the transparency of the SVG.
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	public void writeImage(BufferedImage img, TranscoderOutput output) {
		this.img = img;
	}

	public BufferedImage getBufferedImage() {
		return img;
	}
}
