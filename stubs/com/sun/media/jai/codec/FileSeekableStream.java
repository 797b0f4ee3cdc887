/*
 * Stand-in for JAI's codecs (com.sun.media.jai.codec), which no registry here serves: the file
 * that an ImageDecoder reads, handed on to javax.imageio.
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

public class FileSeekableStream {
	ImageInputStream m_input;

	public FileSeekableStream(File file) throws IOException {
		m_input = new FileImageInputStream(file);
	}

	public void close() throws IOException {
		m_input.close();
	}
}
