/*
 * Runs an applet that, as soon as it starts, compresses a study directory and uploads the result,
 * then redirects the browser. compressAndUpload loads localized labels, builds the progress and
 * result cards and starts a CompressTask. When that task reaches DONE, propertyChange starts an
 * UploadTask for the compressed temp file with optional target-hub and study-UID fields. When the
 * upload reaches DONE with a non-null result, propertyChange redirects with the context appended.
 * Both tasks feed the same progress panel; only the label changes between the two phases.
 */
package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

public class StudyUploader extends JApplet 
       implements PropertyChangeListener, ActionListener  {
	private static final long serialVersionUID = 558557289190196466L;
	DebugFrame m_debugFrame;
	ProgressPanel m_progressPanel;
	ResultPanel m_resultPanel;
	CardLayout m_cardLayout;
	boolean m_debug;
	String m_uploadURL;
	String m_redirectURL;
	CompressTask m_compressTask=null;
	UploadTask m_uploadTask=null;
	String m_studyDir;
	String m_context;
	String m_fileNames;
	/**
	 * Stays null when the studyuids parameter is absent; otherwise holds the decoded,
	 * semicolon-separated UIDs.
	 */
	String m_studyuids=null;
	String m_targethub;
	String m_sessionID;
	
	/**
	 * Called when this applet is starting up.
	 */
	public void init() {
		m_studyDir = this.getParameter("studydir");
		m_debug = "true".equals(this.getParameter("debug"));
		m_uploadURL = this.getParameter("uploadurl");
		m_redirectURL = this.getParameter("redirecturl");
		
		m_context = this.getParameter("context");
		m_fileNames = Helper.URLDecode(this.getParameter("filenames"));
		m_sessionID = this.getParameter("sessionid");
		if(this.getParameter("studyuids")!=null){
			m_studyuids = Helper.URLDecode(this.getParameter("studyuids"));
		}
		m_targethub = this.getParameter("targethub");
        try {
        	// The whole startup, including the network load of texts, runs on the event dispatch
        	// thread, and init waits for it; a failure is printed without details.
        	SwingUtilities.invokeAndWait(new Runnable() {
        		public void run() {
        			compressAndUpload();
        		}
        	});
    	} catch (Exception e) {
        	System.err.println("compressAndUpload didn't successfully complete");
    	}
    }
	
	/**
	 * Called when this applet is stoping.
	 */
	public void stop() {
	}
	
    /**
	 * Builds the GUI, loads the localized texts and starts compressing the study.
	 */
	void compressAndUpload(){
		// Must run before the getSimpleMessage calls below; the result is only logged, so if
		// loading fails the labels come back null.
		String res=LocalizedHandler.load(
			this.getParameter("server"),
			m_sessionID,
			new String[]{
				"ARCHIVE_DICOMDIR_IMPORT_APPLET_COMPRESSING",
				"ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING"
			}
		);
		m_cardLayout = new CardLayout();
		this.setLayout(m_cardLayout);
		
		this.getRootPane().setBorder(new LineBorder(Color.BLACK, 1));
        m_progressPanel = new ProgressPanel(
        LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_COMPRESSING"),0,100);
        this.add(m_progressPanel,"PROGRESS");
 
        m_resultPanel = new ResultPanel();
        this.add(m_resultPanel,"RESULT");
        
        m_debugFrame = new DebugFrame();
        if(m_debug) m_debugFrame.setVisible(true);
        
    	m_debugFrame.append("Initialized");
    	m_debugFrame.append("Localize result:"+res);
    	m_debugFrame.append("Study dir:"+m_studyDir);
    	m_debugFrame.append("context:"+m_context);
    	m_debugFrame.append("Session ID:"+m_sessionID);
    	m_debugFrame.append("Compression started");
    	try{
    		// The compress task receives a newline-separated list that starts with DICOMDIR and is
    		// followed by the decoded filenames parameter.
    		m_compressTask = new CompressTask(m_studyDir,m_debugFrame,"DICOMDIR\n"+m_fileNames);
    		m_compressTask.addPropertyChangeListener(this);
    		m_compressTask.execute();
    	}catch(Exception e){
    		m_debugFrame.append("Exception in compressing:"+Helper.throwable2String(e));
    	}
	}
    
	/**
	 * The standard listener method.
	 * @param evt The parameters of the event.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		m_debugFrame.append("Property Changed: " + evt.getPropertyName());
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			m_debugFrame.append("    Progress: " + progress);
			m_progressPanel.setProgress(progress);
		} else if ("state" == evt.getPropertyName()) {
			if(evt.getNewValue()!=SwingWorker.StateValue.DONE) return;
			Object source=evt.getSource();
			try{
				if(source instanceof CompressTask){
					//upload to the server
					m_debugFrame.append("compress task finished");
					// Reached only on DONE, so get returns the finished task's temp file name at
					// once; an exception goes to the catch below.
					String tempFileName = m_compressTask.get();
					m_debugFrame.append("Local temp file name:"+tempFileName);
					
					
					// Parallel lists: the field name at each index pairs with the value at the
					// same index.
					ArrayList<String> fields=new ArrayList<String>();
					ArrayList<String> values=new ArrayList<String>();
					
					// A missing or empty targethub sends no cTargetHUB field.
					if(m_targethub!=null && !"".equals(m_targethub)){
						fields.add("cTargetHUB");
						values.add(m_targethub);
					}
					if(m_studyuids!=null){
						m_debugFrame.append("StudyUIDS"+m_studyuids);
						// Each UID becomes its own cGr field; "1.2;3.4" yields two cGr entries,
						// and StringTokenizer skips empty pieces such as those from ";;".
						StringTokenizer st=new StringTokenizer(m_studyuids,";");
						while(st.hasMoreTokens()){
							fields.add("cGr");
							values.add(st.nextToken());
						}
					}
					
					m_uploadTask = new UploadTask(m_uploadURL,tempFileName,m_debugFrame,"cFile",fields,values);
					// The session ID is set before execute, so the upload has it from the start.
					m_uploadTask.setSessionID(m_sessionID);
					m_uploadTask.addPropertyChangeListener(this);
					m_uploadTask.execute();
					m_debugFrame.append("Upload Task started");
					// The bar keeps working after compression; only its label switches to the
					// uploading text.
					m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING"));
				}else if(source instanceof UploadTask){
					m_debugFrame.append("upload task finished");
					String tempFileName = m_uploadTask.get();
					if(tempFileName!=null){
						m_debugFrame.append("temp file name:"+tempFileName);
						
						// Appends with '&', so a redirect URL of "x?a=1" and context "c" become
						// "x?a=1&cContext=c"; the context is not encoded.
						getAppletContext().showDocument(
							new URL(m_redirectURL+"&cContext="+m_context)
						);
					}else{
						// A null result is only logged, and the progress card stays on screen.
						m_debugFrame.append("tempFileName is null after uploading!");
						System.err.println("tempFileName is null after uploading!");
					}
				}
			}catch(Exception e){
				// Exceptions from either phase are only logged to the debug window; the user sees
				// no result card.
				m_debugFrame.append("EXCEPTION: "+e.toString());
			}
		}
	}
	
	/**
	 * No buttons are created here, so this listener method has nothing to handle.
	 */
	public void actionPerformed(ActionEvent evt){}
}
