/*
 * Stand-in for JAI's codecs (com.sun.media.jai.codec), which no registry here serves: the JPEG
 * quality that ImageEncoder writes at.
 */
package com.sun.media.jai.codec;

public class JPEGEncodeParam {
	float m_quality = 0.75f;

	public void setQuality(float quality) {
		m_quality = quality;
	}
}
