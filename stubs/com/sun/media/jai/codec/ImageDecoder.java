/*
 * Stand-in for JAI's codecs (com.sun.media.jai.codec), which no registry here serves: the pages
 * of an image file, read by a javax.imageio reader.
 */
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageReader;

public class ImageDecoder {
	ImageReader m_reader;
	boolean m_suppressAlpha;

	ImageDecoder(ImageReader reader, boolean suppressAlpha) {
		m_reader = reader;
		m_suppressAlpha = suppressAlpha;
	}

	public int getNumPages() throws IOException {
		return m_reader.getNumImages(true);
	}

	public RenderedImage decodeAsRenderedImage(int page) throws IOException {
		BufferedImage image = m_reader.read(page);
		if (!m_suppressAlpha || !image.getColorModel().hasAlpha()) {
			return image;
		}
		return rgb(image);
	}

	/**
	 * The image's colours as plain RGB; an alpha channel is dropped, not blended.
	 */
	static BufferedImage rgb(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(0, 0, w, h, image.getRGB(0, 0, w, h, null, 0, w), 0, w);
		return rgb;
	}
}
