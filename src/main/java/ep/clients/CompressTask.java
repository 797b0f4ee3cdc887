package ep.clients;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingWorker;

/**
 * Zips the newline-separated file names, taken relative to the directory and kept as the entries'
 * names, into a new temp file. Returns the zip's absolute path; a missing file fails the task.
 */
public class CompressTask extends SwingWorker<String, Void> {
	String m_dir;
	DebugFrame m_debugFrame;
	String m_fileNames;

	public CompressTask(String dir, DebugFrame debugFrame, String fileNames) {
		m_dir = dir;
		m_debugFrame = debugFrame;
		m_fileNames = fileNames;
	}

	@Override
	protected String doInBackground() throws IOException {
		String[] names = Helper.splitNonEmptyLines(m_fileNames);
		File zipFile = File.createTempFile("upload", ".zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			byte[] buf = new byte[8192];
			// names is null when no line holds text, and the zip is then written with no entries.
			for (int i = 0; names != null && i < names.length; i++) {
				m_debugFrame.append("compressing:" + names[i]);
				FileInputStream in = new FileInputStream(new File(m_dir, names[i]));
				try {
					// The entry keeps the relative name, so a file in a subfolder stays as
					// sub/IM2.
					zos.putNextEntry(new ZipEntry(names[i]));
					int read;
					while ((read = in.read(buf)) != -1) {
						zos.write(buf, 0, read);
					}
				} finally {
					in.close();
				}
				zos.closeEntry();
				// Percent by file count, e.g. 2 of 3 files gives 66.
				setProgress((i + 1) * 100 / names.length);
			}
		} finally {
			zos.close();
		}
		return zipFile.getAbsolutePath();
	}
}
