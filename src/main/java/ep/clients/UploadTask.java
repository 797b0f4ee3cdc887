/*
 * Sends one file plus name/value string fields as a multipart POST on a SwingWorker thread,
 * reports the percent of the body sent through setProgress, and logs to the debug frame. The
 * fields come from a Properties object or from two parallel lists, and an optional session id is
 * added to the URL as a query parameter. A non-200 status, an empty answer or an answer that
 * starts with the error marker gives null.
 */
package ep.clients;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.SwingWorker;

/**
 * Posts one file and the extra string fields as multipart/form-data. Returns the server's trimmed
 * answer (the name it stored the upload under), or null when the upload failed.
 */
public class UploadTask extends SwingWorker<String, Void> {
	String m_url;
	String m_fileName;
	DebugFrame m_debugFrame;
	String m_fileParamName;
	/**
	 * Parallel lists: doInBackground reads m_values by m_fields' indexes, so values must hold at
	 * least as many entries as fields.
	 */
	ArrayList<String> m_fields = new ArrayList<String>();
	ArrayList<String> m_values = new ArrayList<String>();
	String m_sessionID = null;

	public UploadTask(String url, String fileName, DebugFrame debugFrame, String fileParamName) {
		m_url = url;
		m_fileName = fileName;
		m_debugFrame = debugFrame;
		m_fileParamName = fileParamName;
	}

	public UploadTask(String url, String fileName, DebugFrame debugFrame, String fileParamName, Properties props) {
		this(url, fileName, debugFrame, fileParamName);
		// stringPropertyNames also includes defaults and has no fixed order, so the order of the
		// fields in the body follows how the set iterates.
		for (String name : props.stringPropertyNames()) {
			m_fields.add(name);
			m_values.add(props.getProperty(name));
		}
	}

	public UploadTask(String url, String fileName, DebugFrame debugFrame, String fileParamName,
			ArrayList<String> fields, ArrayList<String> values) {
		this(url, fileName, debugFrame, fileParamName);
		m_fields.addAll(fields);
		m_values.addAll(values);
	}

	/**
	 * The session id goes as the sessionid query parameter, as LocalizedHandler sends it.
	 */
	public void setSessionID(String sessionID) {
		m_sessionID = sessionID;
	}

	@Override
	protected String doInBackground() throws IOException {
		MultipartRequest request = new MultipartRequest();
		request.addParam(m_fileParamName, m_fileName, MultipartRequest.MP_FILE_PARAM);
		for (int i = 0; i < m_fields.size(); i++) {
			request.addParam(m_fields.get(i), m_values.get(i), MultipartRequest.MP_STRING_PARAM);
		}
		String url = m_url;
		if (m_sessionID != null) {
			url += (url.indexOf('?') == -1 ? "?" : "&") + "sessionid=" + m_sessionID;
		}
		m_debugFrame.append("uploading " + m_fileName + " to " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", request.getContentType());
		// Fixed-length streaming needs the exact body size before sending. This size must equal
		// the bytes that writeMultipartBodyTo produces, which MultipartRequestTest checks, or
		// HttpURLConnection throws on write or close.
		final int length = request.getBodyLength();
		conn.setFixedLengthStreamingMode(length);
		OutputStream os = new FilterOutputStream(conn.getOutputStream()) {
			long m_written = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				m_written += len;
				// Percent sent, e.g. 5000 of 20000 bytes gives 25. m_written is a long, so
				// multiplying by 100 cannot overflow int. Only the array form of write is counted.
				setProgress((int) (m_written * 100 / length));
			}
		};
		request.writeMultipartBodyTo(os);
		os.close();
		int status = conn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			m_debugFrame.append("upload failed, HTTP status:" + status);
			return null;
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int read;
		try {
			while ((read = in.read(buf)) != -1) {
				sb.write(buf, 0, read);
			}
		} finally {
			in.close();
		}
		String answer = sb.toString("UTF-8").trim();
		// An empty answer and the error marker both count as failure; any other text is taken as
		// the name the server stored the file under.
		if ("".equals(answer) || answer.startsWith("#Result=ERROR")) {
			m_debugFrame.append("upload failed, server answer:" + answer);
			return null;
		}
		return answer;
	}
}
