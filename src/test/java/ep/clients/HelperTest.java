/*
 * Checks Helper's image conversion, text, date and file routines against files in a fresh temp
 * folder for each test. The image tests build random-pixel pictures, convert them, and read the
 * JPEGs back with ImageIO to compare size, alpha and file length. The other tests compare returned
 * strings or the files left on disk.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelperTest {
	/**
	 * Non-static, so each test gets its own empty folder.
	 */
	@TempDir
	File tmp;

	static BufferedImage picture(int width, int height, int type) {
		BufferedImage image = new BufferedImage(width, height, type);
		// Seeding with the width makes each picture repeatable. Random noise also compresses
		// poorly, so JPEG quality shows clearly in file size.
		Random random = new Random(width);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		return image;
	}

	@Test
	void convertToJpgWritesOneJpegPerTiffPage() throws IOException {
		File tiff = new File(tmp, "scan.tif");
		// Uses the JDK's TIFF writer; each writeToSequence call adds one page.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("TIFF").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(tiff);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		writer.writeToSequence(new IIOImage(picture(40, 30, BufferedImage.TYPE_INT_RGB), null, null), null);
		writer.writeToSequence(new IIOImage(picture(20, 10, BufferedImage.TYPE_INT_RGB), null, null), null);
		writer.endWriteSequence();
		out.close();
		String path = tmp + "/scan";
		// Each page gets -pageN.JPG after the given base path, numbered from 1 in page order; the
		// extension is upper case.
		assertEquals(Arrays.asList(path + "-page1.JPG", path + "-page2.JPG"), Helper.convertToJpg(tiff.getPath(), path, "TIF", 80));
		assertEquals(40, ImageIO.read(new File(path + "-page1.JPG")).getWidth());
		assertEquals(10, ImageIO.read(new File(path + "-page2.JPG")).getHeight());
		// Lists this process's open file descriptors, a Linux path, to prove the TIFF reader
		// released the file.
		for (File open : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(tiff.getCanonicalPath(), open.getCanonicalPath(), "the TIFF is still open");
		}
	}

	@Test
	void convertToJpgDropsPngAlphaAndKeepsTheQuality() throws IOException {
		File png = new File(tmp, "photo.png");
		ImageIO.write(picture(64, 48, BufferedImage.TYPE_INT_ARGB), "png", png);
		// The same image at quality 10 and at 95, with the extension in lower case. A one-image
		// format gives just base plus .JPG.
		List<String> low = Helper.convertToJpg(png.getPath(), tmp + "/low", "png", 10);
		List<String> high = Helper.convertToJpg(png.getPath(), tmp + "/high", "png", 95);
		assertEquals(Arrays.asList(tmp + "/low.JPG"), low);
		BufferedImage jpeg = ImageIO.read(new File(low.get(0)));
		assertEquals(64, jpeg.getWidth());
		// The ARGB source must come out without an alpha channel.
		assertFalse(jpeg.getColorModel().hasAlpha());
		assertTrue(new File(low.get(0)).length() < new File(high.get(0)).length());
	}

	@Test
	void convertToJpgExpandsATransparentGif() throws IOException {
		File gif = new File(tmp, "logo.gif");
		// The GIF is written from an ARGB picture; the test checks only that the width survives
		// conversion.
		ImageIO.write(picture(16, 8, BufferedImage.TYPE_INT_ARGB), "gif", gif);
		List<String> written = Helper.convertToJpg(gif.getPath(), tmp + "/logo", "GIF", 80);
		assertEquals(16, ImageIO.read(new File(written.get(0))).getWidth());
	}

	@Test
	void textRules() {
		assertEquals("a\\\\b\\\"c\\/\\n\\t\\r\u00e9\\u20ac", Helper.jsEncode("a\\b\"c/\n\t\r\u00e9\u20ac"));
		// Matches go left to right without overlap: aaa with aa gives b followed by the leftover
		// a.
		assertEquals("ba", Helper.replace("aaa", "aa", "b"));
		// A null pattern leaves the text as it is, a null replacement deletes each match, and a
		// null text gives the empty string.
		assertEquals("abc", Helper.replace("abc", null, "x"));
		assertEquals("ac", Helper.replace("abcb", "b", null));
		assertEquals("", Helper.replace(null, "a", "b"));
		// Lines are trimmed, blank ones are dropped and \r\n counts as a line end; all-blank input
		// gives null, not an empty array.
		assertArrayEquals(new String[] { "a", "b" }, Helper.splitNonEmptyLines(" a \n\n b\r\n"));
		assertNull(Helper.splitNonEmptyLines(" \n "));
		// Only the part after the last dot counts; a name without a dot gives null.
		assertEquals("gz", Helper.getExtensionFromFileName("a.tar.gz"));
		assertNull(Helper.getExtensionFromFileName("DICOMDIR"));
	}

	@Test
	void dateRules() {
		assertEquals("07", Helper.fillToLength2(7));
		// Keeps only the last two digits, so 123 gives 23.
		assertEquals("23", Helper.fillToLength2(123));
		assertEquals("0042", Helper.fillToLength4(42));
		// Months are zero-based as in Calendar (0 is January, 11 is December); the readable form
		// is month/day/year.
		assertEquals("01/05/2024", Helper.formatHumanReadableDate(2024, 0, 5));
		assertEquals("20241231", Helper.formatDate(2024, 11, 31));
		// Month 1 is February, so 2024-02-03 04:05:06 prints as 20240203_040506.
		assertEquals("20240203_040506", Helper.calcDayTimeStr(new GregorianCalendar(2024, 1, 3, 4, 5, 6)));
	}

	@Test
	void fileRules() throws IOException {
		String text = tmp + "/a/b/saved.txt";
		// A missing file reads as null; writing then creates the missing a/b folders.
		assertNull(Helper.readTextFile(text));
		Helper.writeTextFile(text, "/media/cd");
		assertEquals("/media/cd", Helper.readTextFile(text));
		// Writing null deletes the file instead of writing text.
		Helper.writeTextFile(text, null);
		assertFalse(new File(text).exists());
		// A relative name resolves against the working folder; the null write afterwards removes
		// the file again.
		Helper.writeTextFile("HelperTest-saved.txt", "in the working folder");
		assertEquals("in the working folder", Helper.readTextFile("HelperTest-saved.txt"));
		Helper.writeTextFile("HelperTest-saved.txt", null);

		File page = new File(tmp, "page.txt");
		// 1023 ASCII bytes place the two-byte é across the 1024-byte mark; the whole text must
		// still come back.
		String accented = new String(new char[1023]).replace('\0', 'a') + "\u00e9\u0151";
		Files.write(page.toPath(), accented.getBytes("UTF-8"));
		assertEquals(accented, Helper.readFromURL(page.toURI().toURL()));

		for (String name : new String[] { "erad1.exe", "erad2.tmp", "other.exe" }) {
			assertTrue(new File(tmp, name).createNewFile());
		}
		assertTrue(new File(tmp, "eradDir").mkdir());
		// Files named with the erad prefix go, whatever their extension, while the eradDir folder
		// with the same prefix stays.
		Helper.deleteFiles(tmp.getPath(), "erad");
		List<String> left = Arrays.asList(tmp.list());
		assertTrue(left.containsAll(Arrays.asList("other.exe", "eradDir")));
		assertFalse(left.contains("erad1.exe") || left.contains("erad2.tmp"));
	}
}
