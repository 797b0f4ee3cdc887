/*
 * Runs an applet that lets the user pick a private key file named privateNEW.der from removable
 * media, uploads it, and then has the user eject the media before redirecting the browser. One
 * listener serves both buttons: the m_remove flag decides whether a click starts a selection and
 * upload or checks the ejection. Card names (BUTTON, REMOVEBUTTON, PROGRESS, RESULT) switch the
 * visible panel. UploadTask and WaitTask report back through propertyChange. The done method shows
 * a message and starts a WaitTask whose completion returns to the start card. The last used
 * directory is kept in a text file in the system temp directory.
 */
package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

public class KeyUploader extends JApplet 
       implements PropertyChangeListener, ActionListener  {
	private static final long serialVersionUID = 7602120570781230664L;
	public static final String SAVED_DIR_FILENAME = "AppClient-KeyUpload-LastDir.txt";
	DebugFrame m_debugFrame;
	ProgressPanel m_progressPanel;
	ResultPanel m_resultPanel;
	CardLayout m_cardLayout;
	boolean m_debug;
	String m_uploadURL;
	String m_redirectURL;
	UploadTask m_uploadTask;
	String m_tempdir;
	String m_sessionID;
	/**
	 * Set true only after an upload returns a non-null result, so the next click takes the
	 * eject-check path; actionPerformed clears it first thing.
	 */
	boolean m_remove=false;
	/**
	 * Absolute path of the uploaded file, kept so the eject check can test whether it is still
	 * reachable.
	 */
	String m_selectedFileName=null;
	
	/**
	 * Called when this applet is starting up.
	 */
	public void init() {
		// Only the exact string "true" enables the debug window; a missing parameter leaves it
		// off.
		m_debug = "true".equals(this.getParameter("debug"));
		m_uploadURL = this.getParameter("uploadurl");
		m_redirectURL = this.getParameter("redirecturl");
		try {
        	// Builds the GUI on the event dispatch thread and blocks init until it finishes; a
        	// failure is only printed, so the applet may stay empty.
        	SwingUtilities.invokeAndWait(new Runnable() {
        		public void run() {
        			createGUI();
        		}
        	});
    	} catch (Exception e) {
        	System.err.println("createGUI didn't successfully complete (1):"+Helper.throwable2String(e));
    	}
    }
	
	/**
	 * Called when this applet is stoping.
	 */
	public void stop() {
	}
	
	/**
	 * Creates the initial GUI
	 */
	void createGUI(){
		m_sessionID=this.getParameter("sessionid");
		m_cardLayout = new CardLayout();
		// CardLayout shows the first card added, so the start button (BUTTON) is visible until a
		// card is switched explicitly.
		this.setLayout(m_cardLayout);
		
		this.getRootPane().setBorder(new LineBorder(Color.BLACK, 1));
    	        
        JButton startButton = new JButton("Select Private Key File from a removable device");  
        startButton.addActionListener(this);
        startButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        this.add(new ButtonPanel(startButton),"BUTTON");
        
        
        // Shares the same listener as the start button; actionPerformed tells them apart only
        // through m_remove, not the event source.
        JButton removeButton = new JButton("Now eject the media with the Private Key File, then press this button");  
        removeButton.addActionListener(this);
        removeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        this.add(new ButtonPanel(removeButton),"REMOVEBUTTON");
        
        m_resultPanel = new ResultPanel();
        this.add(m_resultPanel,"RESULT");
        
        m_debugFrame = new DebugFrame();
        if(m_debug) m_debugFrame.setVisible(true);
        
    	m_debugFrame.append("Initialized, Version: 3");
    	// Used only for the saved-directory file; when the property is null, reading and writing
    	// that file are both skipped.
    	m_tempdir=System.getProperties().getProperty("java.io.tmpdir");
    	
    	m_debugFrame.append("tempdir:"+m_tempdir);
    	// The 0 to 100 range matches the progress values a SwingWorker reports.
    	m_progressPanel = new ProgressPanel("Progress",0,100);
        this.add(m_progressPanel,"PROGRESS");
	}
    
	
	/**
	 * Select a file (Private Key file privateNEW.der) using a JFileChooser
	 * @return Either the selectedFile or null.
	 */
    protected File getFile() {
    	
    	//Read dir, where elements are stored
    	String  dir=null;
    	// A null dir, from a missing temp dir or an unreadable file, makes JFileChooser open in
    	// the user's default directory.
    	if(m_tempdir!=null) dir=Helper.readTextFile(m_tempdir+"/"+SAVED_DIR_FILENAME);
    	//Create a file chooser
        final JFileChooser fc = new JFileChooser(dir);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        fc.setDialogTitle("Select File");
		fc.setAcceptAllFileFilterUsed(false);
        fc.setFileFilter(
        		new FileFilter()
        		{
					public String getDescription() {
				        return "Private Key";
				    }
				    public boolean accept(File pathname) {
				        // Directories stay visible so the user can navigate; among files, only the
				        // exact name privateNEW.der is listed.
				        return (pathname.isDirectory() || "privateNEW.der".equals(pathname.getName()));
				    }
        }
        );
	    fc.setApproveButtonText("Open");
	    File fileToOpen=null;
	    int returnValue=fc.showOpenDialog(null);
	    
	    if (JFileChooser.APPROVE_OPTION == returnValue) {
	    	fileToOpen = fc.getSelectedFile();
	    }
	    
	    return fileToOpen;
	       
    }
    
    /**
	 * The standard listener method.
	 * @param evt The parameters of the event.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		m_debugFrame.append("Property Changed: " + evt.getPropertyName());
		// Events from both UploadTask and WaitTask arrive here; only the upload reports progress
		// to the bar.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			m_debugFrame.append("    Progress: " + progress);
			m_progressPanel.setProgress(progress);
		} else if ("state" == evt.getPropertyName()) {
			// Ignores the earlier state changes, so the result is read only once the task has
			// finished.
			if(evt.getNewValue()!=SwingWorker.StateValue.DONE) return;
			Object source=evt.getSource();
			try{
				if(source instanceof UploadTask){
					m_debugFrame.append("Upload Task finished");
					
					// The task is DONE, so get does not block; a null result counts as a failed
					// upload, and an exception thrown by the task ends in the catch branch with
					// the message Error.
					String tempFileName = m_uploadTask.get();
					if(tempFileName!=null){
						m_debugFrame.append("temp file name:"+tempFileName);
						m_debugFrame.append("remove mode");
						m_remove=true;
						m_cardLayout.show(this.getContentPane(), "REMOVEBUTTON");
					}else{
						done("Error Uploading File");
					}
				}else if(source instanceof WaitTask){
					// Completes the loop started by done: after the wait the start button is shown
					// again.
					m_cardLayout.show(this.getContentPane(), "BUTTON");
				}
			}catch(Exception e){
				m_debugFrame.append("EXCEPTION: "+e.toString());
				done("Error");
			}
		}
	}
	
	/**
	 * Handling button click from GUI.
	 * 
	 */
	public void actionPerformed(ActionEvent evt){
		// The flag is cleared first, so whatever this click does, the next click starts a new
		// selection.
		if(m_remove){
			m_remove=false;
			m_debugFrame.append("Remove button has been clicked");
			if(m_selectedFileName==null){
				done("Error: No File Selected");
			}else if((new File(m_selectedFileName)).exists()){
				done("Error: removing not done properly");
			}else{
				try{
					//redirecting to location
					getAppletContext().showDocument(new URL(m_redirectURL));
				}catch(MalformedURLException e){
					m_debugFrame.append("Exception:"+e.toString());
				}
			}
			
		}else{
			m_debugFrame.append("Start button has been clicked BUUU");
			// The progress card is shown before the modal chooser opens, so a cancel goes straight
			// from it to the result card.
			m_cardLayout.show(this.getContentPane(), "PROGRESS");
		
			File selectedFile=getFile();
			if(selectedFile==null){
				//nothing selected
				m_debugFrame.append("no file selected!");
				done("Selection Cancelled");
				return;
			}
			if(!selectedFile.exists()){
				m_debugFrame.append("File not exists:"+selectedFile.getAbsolutePath());
				done("File not exists:"+selectedFile.getAbsolutePath());
				return;
			}
			//set path of selectedFile
			this.m_selectedFileName=selectedFile.getAbsolutePath();
			m_debugFrame.append("selected file:"+m_selectedFileName);
			m_progressPanel.setLabel("Uploading "+m_selectedFileName);
			m_progressPanel.setProgress(0);
			
			//upload
			Properties props=new Properties();
			// Sent as an extra form field, together with the file under the field name cFile.
			props.setProperty("cRename", "boci.boc");
			m_uploadTask = new UploadTask(m_uploadURL,m_selectedFileName,m_debugFrame,"cFile",props);
			
			// The listener is attached before execute, so the DONE state change cannot be missed.
			m_uploadTask.addPropertyChangeListener(this);
			m_uploadTask.execute();
			m_debugFrame.append("Upload Task started");
			
			//store last dir
			if(m_tempdir!=null) Helper.writeTextFile(m_tempdir+"/"+SAVED_DIR_FILENAME, selectedFile.getParent());
		}
	}

	/**
	 * Used for displaying a message.
	 * @param message The message to display.
	 */
	void done(String message){
		m_resultPanel.setResult(message, null);
		m_cardLayout.show(this.getContentPane(), "RESULT");
		// The WaitTask's completion, handled in propertyChange, takes the display from the result
		// card back to the start button.
		WaitTask waitTask=new WaitTask(2000);
		waitTask.addPropertyChangeListener(this);
		waitTask.execute();
	}
	
}
