/*
 * Stand-in for JAI's codecs (com.sun.media.jai.codec), which no registry here serves: finds the
 * javax.imageio reader or writer for a format name.
 */
package com.sun.media.jai.codec;

import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class ImageCodec {

	/**
	 * Returns null when no reader knows the format.
	 */
	public static ImageDecoder createImageDecoder(String name, FileSeekableStream src, PNGDecodeParam param) {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(name);
		if (!readers.hasNext()) {
			return null;
		}
		ImageReader reader = readers.next();
		reader.setInput(src.m_input);
		return new ImageDecoder(reader, param != null && param.m_suppressAlpha);
	}

	public static ImageEncoder createImageEncoder(String name, OutputStream dst, JPEGEncodeParam param) {
		return new ImageEncoder(ImageIO.getImageWritersByFormatName(name).next(), dst, param);
	}
}
