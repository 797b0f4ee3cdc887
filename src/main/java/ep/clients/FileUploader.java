/*
 * An applet that lets the user pick either one DICOMDIR file or a set of individual files, uploads
 * them to a server and then sends the browser to a redirect URL. init reads the applet parameters
 * and builds three cards (BUTTON, PROGRESS, RESULT) on one CardLayout. Clicking the start button
 * runs actionPerformed, which either starts an UploadTask at once for a DICOMDIR or first starts a
 * CompressTask whose completion, seen in propertyChange, starts an UploadTask to the files URL.
 * actionPerformed sets m_studyDir, m_isDicomdir and the task fields, and propertyChange reads them
 * back when a task ends. done shows a message, and the WaitTask it starts leads back to the start
 * button.
 */
package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

public class FileUploader extends JApplet implements PropertyChangeListener,
		ActionListener {
	private static final long serialVersionUID = -8336884353653334097L;

	/**
	 * Name of the file under java.io.tmpdir that stores the directory of the last selection, so
	 * getFiles can reopen the chooser there.
	 */
	public static final String SAVED_DIR_FILENAME = "eRad-FileUpload-LastDir.txt";
	DebugFrame m_debugFrame;
	ProgressPanel m_progressPanel;
	ResultPanel m_resultPanel;
	ButtonPanel m_buttonPanel;
	CardLayout m_cardLayout;
	boolean m_debug;
	String m_uploadURL;
	String m_uploadURLFiles;
	String m_redirectURL;
	/**
	 * propertyChange calls get on this field, not on the event source, so it must hold the task
	 * that just fired.
	 */
	UploadTask m_uploadTask;
	String m_studyDir;
	String m_tempdir;
	CompressTask m_compressTask = null;
	String m_sessionID;
	/**
	 * Decides whether the redirect appends cFilesOnly=true; it is true for a single DICOMDIR and
	 * false for individual files.
	 */
	boolean m_isDicomdir;

	@Override
	public void init() {
		m_studyDir = null;
		// Debug mode is on only when the parameter is exactly "true"; a missing parameter turns it
		// off.
		m_debug = "true".equals(getParameter("debug"));
		m_uploadURL = getParameter("uploadurl");
		m_uploadURLFiles = getParameter("uploadurlfiles");
		m_redirectURL = getParameter("redirecturl");
		m_isDicomdir = true;
		try {
			// invokeAndWait builds the GUI on the event thread and blocks init until it finishes;
			// a failure is only printed, not rethrown.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createGUI();
				}
			});
		} catch (Exception ex) {
			System.err.println("createGUI didn't successfully complete (1):"
					+ Helper.throwable2String(ex));
		}
	}

	@Override
	public void stop() {
	}

	void createGUI() {
		final String serverURL = getParameter("server");
		m_sessionID = getParameter("sessionid");
		// The listed keys are loaded before any getSimpleMessage call below. The result is only
		// written to the debug log.
		String locRes = LocalizedHandler.load(serverURL, m_sessionID,
				new String[] {
						"ARCHIVE_DICOMDIR_IMPORT_APPLET_SELECT",
						"ARCHIVE_DICOMDIR_IMPORT_APPLET_SELECT_DICOMDIR_FILE",
						"ARCHIVE_DICOMDIR_IMPORT_APPLET_PROGRESS_PANEL",
						"ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR",
						"ARCHIVE_DICOMDIR_IMPORT_APPLET_CANCELLED",
						"ARCHIVE_DICOMDIR_IMPORT_APPLET_INDIVIDUAL_FILES",
						"ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN",
						"ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN_TOOLTIP",
						"ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING_FILES",
						"ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING_DICOMDIR" });
		m_cardLayout = new CardLayout();
		setLayout(m_cardLayout);
		this.getRootPane().setBorder(
				new LineBorder(Color.BLACK, 1));

		JButton startButton = new JButton(LocalizedHandler
				.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_SELECT"));
		startButton.addActionListener(this);
		startButton
				.setAlignmentX(JApplet.CENTER_ALIGNMENT);
		// These card names are the keys passed to m_cardLayout.show. The first card added, BUTTON,
		// is the one shown at start.
		add(new ButtonPanel(startButton), "BUTTON");
		m_resultPanel = new ResultPanel();
		add(m_resultPanel, "RESULT");
		m_debugFrame = new DebugFrame();
		if (m_debug) {
			m_debugFrame.setVisible(true);
		}
		m_debugFrame.append("Initialized, Version: 11");
        // If this property is null, the last-directory file is neither read nor written.
        m_tempdir = System.getProperties().getProperty("java.io.tmpdir");
		m_debugFrame.append("tempdir:" + m_tempdir);
		m_debugFrame.append("localization result:" + locRes);
		// The range 0..100 matches the progress values that the tasks report.
		m_progressPanel = new ProgressPanel(
				LocalizedHandler
						.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_PROGRESS_PANEL"),0,100);
		add(m_progressPanel,"PROGRESS");
	}

	protected File[] getFiles() {
		File[] files=null;
		String prevDir=null;
		if(m_tempdir!=null) {
			// readTextFile returns null when the file is missing, and JFileChooser then opens its
			// default directory.
			prevDir = Helper.readTextFile(m_tempdir+"/"+SAVED_DIR_FILENAME);
		}
		JFileChooser chooser = new JFileChooser(prevDir);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		chooser
				.setDialogTitle(LocalizedHandler
						.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_SELECT_DICOMDIR_FILE"));
		chooser.setAcceptAllFileFilterUsed(false);
		// Accepts directories so the user can navigate. The name is compared in upper case, so
		// "dicomdir" also matches.
		FileFilter dicomdirFileFilter = new FileFilter() {
			public String getDescription() {
				return "DICOMDIR";
			}

			public boolean accept(File f) {
				return f.isDirectory()
						|| "DICOMDIR".equals(f.getName().toUpperCase());
			}
		};
		chooser.addChoosableFileFilter(dicomdirFileFilter);
		// Hides only files named DICOMDIR, so directories and every other file stay visible in
		// individual-file mode.
		chooser.addChoosableFileFilter(new FileFilter() {
			public String getDescription() {
				return LocalizedHandler
						.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_INDIVIDUAL_FILES");
			}

			public boolean accept(File f) {
				return !"DICOMDIR".equals(f.getName().toUpperCase());
			}
		});
		chooser.setFileFilter(dicomdirFileFilter);
		chooser.setApproveButtonText(LocalizedHandler
				.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN"));
		chooser
				.setApproveButtonToolTipText(LocalizedHandler
						.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN_TOOLTIP"));
		// Cancel or an error leaves files as null.
		if (JFileChooser.APPROVE_OPTION==chooser.showOpenDialog(null)) {
			files = chooser.getSelectedFiles();
		}		
		return files;
	}

	/**
	 * Invoked when a task's progress or state property changes.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		m_debugFrame.append("Property Changed: " + evt.getPropertyName());
		// Progress events move the bar. State events are ignored unless the state is DONE, and
		// then the source tells which task ended.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			m_debugFrame.append("    Progress: " + progress);
			m_progressPanel.setProgress(progress);

		} else if ("state" == evt.getPropertyName()) {
			SwingWorker.StateValue newValue = (SwingWorker.StateValue) evt
					.getNewValue();
			if (newValue != SwingWorker.StateValue.DONE) {
				return;
			}
			Object obj = evt.getSource();
			try {
				if (obj instanceof UploadTask) {
					m_debugFrame.append("Upload Task finished");
					// A null result means the upload failed. Otherwise the browser is redirected,
					// passing the server-side temp name and the study directory, URL-encoded as
					// Helper.URLDecode reads it. cFilesOnly is appended only in individual-file mode.
					String tempname = m_uploadTask.get();
					if (tempname != null) {
                        m_debugFrame.append("temp file name:" + tempname);
						m_debugFrame.append("study dir:" + m_studyDir);
						getAppletContext().showDocument(
								new URL(m_redirectURL + "&cTempName="
										+ tempname + "&cStudydir=" + URLEncoder.encode(m_studyDir, "ISO-8859-1")+(m_isDicomdir?"":"&cFilesOnly=true")));
					} else {
						done("ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR");
					}
				} else if (obj instanceof CompressTask) {
					m_debugFrame.append("compress task finished");
					// The compress result is a local temp file. It is uploaded to the files URL
					// under the field name cFile, with the session ID set.
					String localTempName = m_compressTask.get();
					m_debugFrame
							.append("Local temp file name:" + localTempName);
					m_progressPanel
							.setLabel(LocalizedHandler
									.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING_FILES"));
					// The bar is reset because the upload phase reports its own progress from 0.
					m_progressPanel.setProgress(0);
					m_uploadTask = new UploadTask(m_uploadURLFiles,
							localTempName, m_debugFrame,"cFile");
					m_uploadTask.setSessionID(m_sessionID);
					m_uploadTask.addPropertyChangeListener(this);
					m_uploadTask.execute();
					m_debugFrame.append("Upload Task started");
				}
				else if (obj instanceof WaitTask) {
					// Fires when the delay started by done runs out, so the user can start another
					// selection.
					m_cardLayout.show(getContentPane(), "BUTTON");
				}
			} catch (Exception ex) {
				m_debugFrame.append("EXCEPTION: " + ex.toString());
				done("ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR");
			}
		}
	}

	public void actionPerformed(ActionEvent evt) {
		m_debugFrame.append("Start button has been clicked BUUU");
		// The progress card is shown before the dialog opens; cancelling replaces it with the
		// result card through done.
		m_cardLayout.show(getContentPane(), "PROGRESS");
		File[] files=getFiles();
		if(files == null || files.length == 0) {
			m_debugFrame.append("no file selected!");			
			done("ARCHIVE_DICOMDIR_IMPORT_APPLET_CANCELLED");
			return;
		}
		// DICOMDIR mode needs exactly one existing file named DICOMDIR in any case. For example,
		// choosing DICOMDIR together with one other file takes the individual-files branch.
		if(files.length==1 && files[0]!=null && files[0].exists() && "DICOMDIR".equals(files[0].getName().toUpperCase())) {
			m_isDicomdir = true;
			String fileName = files[0].getAbsolutePath();
			m_debugFrame.append("dicomdir selected:" + fileName);
			// The parent directory of the DICOMDIR becomes the study directory sent in the
			// redirect.
			m_studyDir = files[0].getParent();
			m_debugFrame.append("selected file:" + fileName);
			m_progressPanel
			.setLabel(LocalizedHandler
					.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING_DICOMDIR")
					+ " " + fileName);
			m_progressPanel.setProgress(0);
			m_uploadTask = new UploadTask(m_uploadURL, fileName,
					m_debugFrame,"cFile");
			m_uploadTask.addPropertyChangeListener(this);			
			m_uploadTask.execute();
			m_debugFrame.append("Upload Task started");
		} else { //individual files
			m_isDicomdir = false;
			// Builds a newline-separated list of base names: picking a.dcm and b.dcm gives
			// "a.dcm\nb.dcm". Null or missing files are skipped, and the study directory comes
			// from the first valid file.
			String fileNames="";
			boolean first=true;
			for(int i=0;i<files.length;i++) {
				if(files[i]==null || !files[i].exists()) continue;
				if(first) {
					first=false;
					m_studyDir = files[i].getParent();
                    if(m_tempdir!=null) Helper.writeTextFile(m_tempdir+"/"+SAVED_DIR_FILENAME, m_studyDir);
				} else {
					fileNames += "\n";
				}
				fileNames+=files[i].getName();
			}
			m_debugFrame.append("Filenames to upload: " + fileNames);
			// An empty list means that none of the chosen files existed.
			if(fileNames.equals("")) {
				m_debugFrame.append("no valid file selected!");
				done("ARCHIVE_DICOMDIR_IMPORT_APPLET_CANCELLED");
				return;
			}
			// compress the selected files into a temp file before uploading
			m_progressPanel.setLabel("Compressing files");
			m_progressPanel.setProgress(0);
			m_debugFrame.append("Compression started");
			try {
			    m_compressTask = new CompressTask(m_studyDir, m_debugFrame,
			    		fileNames);
			    m_compressTask.addPropertyChangeListener(this);
			    m_compressTask.execute();
			}			
			catch (Exception ex) {
				m_debugFrame.append("Exception in compressing:"+Helper.throwable2String(ex));
			}

		}		
		// Reached by both branches once a task has started, so the DICOMDIR case also saves its
		// directory.
		if(m_tempdir!=null) Helper.writeTextFile(m_tempdir+"/"+SAVED_DIR_FILENAME, m_studyDir);
	}

	/**
	 * Shows the localized message on the RESULT card and starts a WaitTask of 2000. When it ends,
	 * propertyChange returns to the BUTTON card.
	 */
	void done(String resource) {
		m_resultPanel.setResult(LocalizedHandler.getSimpleMessage(resource),null);
		m_cardLayout.show(getContentPane(), "RESULT");
		WaitTask task = new WaitTask(2000);
		task.addPropertyChangeListener(this);
		task.execute();
	}

}
