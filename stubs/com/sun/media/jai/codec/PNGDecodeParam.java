/*
 * Stand-in for JAI's codecs (com.sun.media.jai.codec), which no registry here serves: whether
 * ImageDecoder drops a PNG's alpha channel.
 */
package com.sun.media.jai.codec;

public class PNGDecodeParam {
	boolean m_suppressAlpha = false;

	public void setSuppressAlpha(boolean suppressAlpha) {
		m_suppressAlpha = suppressAlpha;
	}
}
