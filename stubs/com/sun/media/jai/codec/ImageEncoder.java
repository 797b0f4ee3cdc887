/*
 * Stand-in for JAI's codecs (com.sun.media.jai.codec), which no registry here serves: writes an
 * image with a javax.imageio writer at the quality of its JPEGEncodeParam.
 */
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ImageEncoder {
	ImageWriter m_writer;
	OutputStream m_output;
	JPEGEncodeParam m_param;

	ImageEncoder(ImageWriter writer, OutputStream output, JPEGEncodeParam param) {
		m_writer = writer;
		m_output = output;
		m_param = param;
	}

	public void encode(RenderedImage image) throws IOException {
		if (image instanceof BufferedImage && image.getColorModel() instanceof IndexColorModel) {
			// JPEG has no palette: the colours are written out as RGB
			image = ImageDecoder.rgb((BufferedImage) image);
		}
		ImageOutputStream ios = ImageIO.createImageOutputStream(m_output);
		ImageWriteParam writeParam = m_writer.getDefaultWriteParam();
		writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		writeParam.setCompressionQuality(m_param.m_quality);
		m_writer.setOutput(ios);
		m_writer.write(null, new IIOImage(image, null, null), writeParam);
		// closing the image stream flushes it; the caller's stream stays open
		ios.close();
		m_writer.dispose();
	}
}
