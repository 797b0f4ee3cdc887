/*
 * Builds multipart bodies with a fixed boundary and checks that the buffered bytes, the streamed
 * bytes and the declared length agree, which UploadTask's fixed-length streaming depends on.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipartRequestTest {
	@TempDir
	File tmp;

	/**
	 * Collects the streamed body so it can be compared byte for byte with getMultipartBody.
	 */
	static byte[] written(MultipartRequest request) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.writeMultipartBodyTo(out);
		return out.toByteArray();
	}

	@Test
	void bodyBytesStreamAndLengthAgree() throws IOException {
		File file = new File(tmp, "IM1");
		Files.write(file.toPath(), new byte[] { 0, 1, 2, (byte) 255 });
		MultipartRequest request = new MultipartRequest();
		request.setBoundary("B0UNDARY");
		// Non-ASCII text makes the byte count differ from the character count, so the length must
		// be counted in encoded bytes.
		request.addParam("cComment", "\u00c1rv\u00edzt\u0171r\u0151 \u20ac", MultipartRequest.MP_STRING_PARAM);
		request.addParam("cFile", file.getPath(), MultipartRequest.MP_FILE_PARAM);
		// A file that does not exist is left out of the body rather than failing the build.
		request.addParam("cMissing", new File(tmp, "gone").getPath(), MultipartRequest.MP_FILE_PARAM);
		byte[] body = request.getMultipartBody();
		assertArrayEquals(written(request), body);
		assertEquals(request.getBodyLength(), body.length);
		assertEquals("multipart/form-data; boundary=B0UNDARY", request.getContentType());
		String text = new String(body, "UTF-8");
		assertFalse(text.contains("cMissing"));
	}

	@Test
	void addOrReplaceParamReplacesInPlaceOrAdds() throws IOException {
		MultipartRequest request = new MultipartRequest();
		request.setBoundary("B");
		request.addParam("a", "1", MultipartRequest.MP_STRING_PARAM);
		request.addParam("b", "2", MultipartRequest.MP_STRING_PARAM);
		// Replacing a keeps its first position; c is new, so it goes last.
		request.addOrReplaceParam("a", "3", MultipartRequest.MP_STRING_PARAM);
		request.addOrReplaceParam("c", "4", MultipartRequest.MP_STRING_PARAM);
		// Each string part is a boundary line, the disposition header, a blank line, then the
		// value and CRLF; the body ends with --B--.
		String part = "Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n";
		assertEquals("--B\r\n" + String.format(part, "a", "3") + "--B\r\n" + String.format(part, "b", "2") + "--B\r\n"
				+ String.format(part, "c", "4") + "--B--\r\n", new String(written(request), "UTF-8"));
	}
}
