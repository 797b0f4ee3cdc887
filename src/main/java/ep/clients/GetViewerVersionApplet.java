/*
 * Checks whether the viewer installed on this machine, whose version is read from the Windows
 * registry, meets a minimum version passed as an applet parameter, and offers to download and
 * launch an installer when it does not. init runs once on the Swing event thread to read
 * parameters, load localized texts, detect 64-bit Windows and test admin rights, and any failed
 * check sets a static flag that makes start do nothing. start compares versions, consults refusals
 * stored in the registry values TodayVersion and TodayDate, and shows a modal yes/no dialog. Yes
 * downloads the installer from the applet's own server into a temporary directory and opens it,
 * while No records a refusal in the registry. The fields bOsBitness64bit and bUpdate32bitViewer
 * are set during init and the first registry read, and they steer which 32/64-bit registry views
 * the later reads and writes use.
 */
package ep.clients;

import java.awt.Desktop;
import java.awt.FlowLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class GetViewerVersionApplet extends JApplet
{
	private static final long serialVersionUID = -8313955890823292442L;

	/**
	 * Keys fetched from the server by LocalizedHandler.load in init; the dialog reads these same
	 * names back through LocalizedHandler.
	 */
	private static final String[] RESOURCE_NAMES = { "APPLET_INSTALL_VIEWER_QUESTION_MESSAGE", "APPLET_UPGRADE_VIEWER_QUESTION_MESSAGE", "APPLET_INSTALL_VIEWER_QUESTION_TITLE", "APPLET_UPGRADE_VIEWER_QUESTION_TITLE", "termYESUPPER", "termNOUPPER", "APPLET_INSTALL_VIEWER_QUESTION_NO_SHOW", "APPLET_UPGRADE_VIEWER_QUESTION_NO_SHOW" };

	private final String TEMP_DIR_SYSTEM_PROPERTY = "java.io.tmpdir";
	/**
	 * Fallback sources for the temporary directory, tried in this order by getTempDirectoryPath
	 * when the java.io.tmpdir property is unusable.
	 */
	private final String[] TEMP_DIR_ENVIRONMENT_VARIABLES = { "TMP", "TEMP", "USERPROFILE" };
	/**
	 * Registry subkey holding the viewer's Version and Platform values and the refusal values
	 * TodayVersion and TodayDate; every registry access in this class uses it, under either root.
	 */
	private static final String CURRENT_USER_SETUP = "Software\\ImageMedical\\PracticeBuilder Setup";
	/**
	 * Stored as TodayVersion when the user declines a fresh install; isRefusedVersion then treats
	 * every server version as refused until a viewer appears.
	 */
	private static final String REFUSE_ALL = "refuse";
	/**
	 * Installed versions at or above this are taken to record their own Platform value, so the
	 * dialog keeps that bitness instead of offering a 32/64-bit choice.
	 */
	private static final String BIT_64_EXISTS_VERSION = "7.3";
	/**
	 * Layout of the TodayDate value; its dot separators let the version comparison treat a date as
	 * year, month and day pieces.
	 */
	private static final DateFormat TODAY_DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd");

	/**
	 * Kept static so stop can dispose a dialog that is still showing.
	 */
	private static JDialog optionDialog = null;

	boolean								m_debug;
	private static DebugFrame			m_debugFrame = null;
	private String						m_tempdir;
	/**
	 * Static and reset at the start of init; once any check sets it, start returns at once and
	 * nothing is read or shown.
	 */
	private static boolean				isServerOrSessionIdNullOrInitError = false;
	/**
	 * Null until getValueFromRegistry first finds a value under a non-zero registry view, then
	 * true for the 32-bit view and false for the 64-bit view; after that, getWow64KeysList(false)
	 * returns only that view.
	 */
	private Boolean						bUpdate32bitViewer;
	/**
	 * Stays false unless init passed the parameter and OS checks; while false, getWow64KeysList
	 * returns only view 0.
	 */
	private boolean						bOsBitness64bit;

	/**
	 * All setup runs through invokeAndWait, so the Swing debug frame is built on the event thread
	 * and start finds the fields filled in. An exception thrown inside arrives wrapped by
	 * invokeAndWait and lands in the catch, which sets the error flag.
	 */
	public void init()
	{
		isServerOrSessionIdNullOrInitError = false;
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					// Created before anything else because every later step, including the catch
					// below, logs to it; it becomes visible only when the debug parameter is
					// exactly "true".
					m_debugFrame = new DebugFrame();
					m_debug = "true".equals( getParameter( "debug" ) );
					if ( m_debug )
					{
						m_debugFrame.setVisible( true );
					}
					m_debugFrame.append( "VERSION: 1.9" );
					m_debugFrame.append( "Information about java:\n" + getInformationAboutJava() );

					m_tempdir = getTempDirectoryPath();
					bUpdate32bitViewer = null;

					String server    = getParameter( "server" );
					String sessionId = getParameter( "sessionid" );

					if ( server != null && sessionId != null )
					{
						// Loads the localized texts for RESOURCE_NAMES from the server using the
						// session id; the returned status is only logged.
						String result = LocalizedHandler.load( server, sessionId, RESOURCE_NAMES );
						m_debugFrame.append( "localize result: " + result );
						m_debugFrame.append( "server: " + server );
						m_debugFrame.append( "sessionid: " + sessionId );
					}
					else
					{
						m_debugFrame.append( "Server or session id parameters are null.\nserver: " + server + ", sessionid: " + sessionId );
						isServerOrSessionIdNullOrInitError = true;
					}

					// The name is upper-cased first, so any os.name containing either word counts
					// as Windows; anything else blocks start.
					String os = System.getProperty( "os.name" ).toUpperCase();
					if ( !os.contains( "WINDOWS" ) && !os.contains( "MICROSOFT" ) )
					{
						m_debugFrame.append( "Your Operating System is not the Microsoft Windows. ( Your OS is " + os + ". )" );
						isServerOrSessionIdNullOrInitError = true;
					}

					bOsBitness64bit = false;

					// The bitness and admin checks touch the registry, so they run only after the
					// parameter and OS checks passed.
					if ( !isServerOrSessionIdNullOrInitError )
					{
						bOsBitness64bit = isOsBitness64bit();
						m_debugFrame.append( "OS is " + (bOsBitness64bit ? "64" : "32") + " bit" );

						// A user who cannot create keys under HKEY_LOCAL_MACHINE also stops the
						// applet here.
						if ( !isUserAdmin() )
						{
							isServerOrSessionIdNullOrInitError = true;
							m_debugFrame.append( "User is not an admin." );
						}
						else
						{
							m_debugFrame.append( "User is an admin." );
						}
					}
				}
			} );
		}
		catch ( Exception e )
		{
			m_debugFrame.append( "Initialization failed." );
			m_debugFrame.append( "Exception: " + e.toString() + "\n" + Helper.throwable2String( e ) );
			isServerOrSessionIdNullOrInitError = true;
		}
	}

	/**
	 * @return the information about java
	 */
	private String getInformationAboutJava()
	{
		// Collects a fixed set of JVM system properties as "key: value" lines for the debug log;
		// properties that are not set are left out, so an empty result means none of them was set.
		StringBuilder res = new StringBuilder();
		String[] keys = {
			"java.runtime.name",
			"java.runtime.version",
			"sun.java.launcher",
			"java.vendor",
			"java.vm.name",
			"java.home"
		};

		for ( String key : keys )
		{
			if ( key == null || key.length() == 0 ) continue;
			String val = System.getProperty( key );
			if ( val == null ) continue;
			res.append( key ).append( ": " ).append( val ).append( "\n" );
		}

		return res.toString();
	}

	/**
	 * Checking is the user an admin or not.
	 *
	 * @return true if the user is an admin, false otherwise.
	 */
	private boolean isUserAdmin()
	{
		// Creates a throwaway subkey below the setup key and removes it again, and answers whether
		// creation succeeded under HKEY_LOCAL_MACHINE. Any exception, including one from deleting
		// the test key, yields false.
		boolean result = true;
		String currentUserTestSetup = CURRENT_USER_SETUP + "\\keycreatetest";

		try
		{
			int hkey = createKey( currentUserTestSetup );
			WinRegistry.deleteKey( hkey, currentUserTestSetup );
			// Only the machine-wide root shows the admin rights; createKey falls back to the per-user one.
			result = ( hkey == WinRegistry.HKEY_LOCAL_MACHINE );
		}
		catch ( Exception e )
		{
			result = false;
		}

		return result;
	}

	/**
	 * Runs only after a clean init. It reads the installed Version first, then the ServerVersion,
	 * ViewerDownloadUrl and PbupgradeMinVersion parameters. The dialog appears only when the
	 * viewer is below the minimum version and the server version is not refused.
	 */
	public void start()
	{
		String strViewerVersion     = null;
		String viewerDownloadUrl    = null;
		boolean bUpdate             = true;

		if ( isServerOrSessionIdNullOrInitError ) return;

		m_debugFrame.append( "Reading from registry..." );
		// This read also fixes bUpdate32bitViewer, which the upgrade branch of the No answer later
		// needs through getWow64KeysList(), so it has to come first.
		strViewerVersion = getValueFromRegistry( "Version" );

		m_debugFrame.append( "Getting ServerVersion parameter..." );
		String strServerVersionMessage    = getParameter( "ServerVersion" );
		String strServerVersion           = strServerVersionMessage;

		m_debugFrame.append( "Getting ViewerDownloadUrl parameter..." );
		String strViewerDownloadUrl       = getParameter( "ViewerDownloadUrl" );

		m_debugFrame.append( "Getting PbupgradeMinVersion parameter..." );
		String strPbupgradeMinVersion     = getParameter( "PbupgradeMinVersion" );

		boolean viewerUpToDate;
		String viewerVersionMessage;

		if ( strViewerVersion != null )
		{
			viewerVersionMessage = "Viewer version = " + strViewerVersion;
		}
		else
		{
			viewerVersionMessage = "Can not read the viewer version.";
		}

		// Without a server version there is nothing to offer or to record as refused, so start
		// ends here.
		if ( strServerVersion != null && !strServerVersion.equals( "" ) )
		{
			strServerVersionMessage = "Server version = " + strServerVersionMessage;
		}
		else
		{
			m_debugFrame.append( "Server version parameter is not set." );
			return;
		}

		// A missing URL does not stop start; the dialog method then only logs that the URL is
		// null.
		if ( strViewerDownloadUrl != null && !strViewerDownloadUrl.equals( "" ) )
		{
			m_debugFrame.append( "viewerDownloadUrl = " + strViewerDownloadUrl );
			viewerDownloadUrl = strViewerDownloadUrl;
		}
		else
		{
			m_debugFrame.append( "The ViewerDownloadUrl parameter is not set." );
		}

		if ( strPbupgradeMinVersion != null && !strPbupgradeMinVersion.equals( "" ) )
		{
			m_debugFrame.append( "pbupgradeMinVersion: " + strPbupgradeMinVersion );
			// Whole-version comparison (0). Example: installed "7.2.5" against minimum "7.3"
			// compares 7 = 7, then 2 < 3, so the result is false and the dialog is offered. A null
			// installed version also gives false.
			viewerUpToDate = isFirstParameterVersionEqualsOrGreaterThanSecondParameterVersion( strViewerVersion, strPbupgradeMinVersion, 0 );
		}
		else // There is no PbupgradeMinVersion variable.
		{
			m_debugFrame.append( "The pbupgradeMinVersion variable is null. No install/update required." );
			viewerUpToDate = true;
		}

		m_debugFrame.append( "Is viewer up to date? " + viewerUpToDate );

		// check refuse version
		boolean refuseServerVersion = isRefusedVersion( strServerVersion, strViewerVersion );

		// isRefusedVersion above runs whether or not an update is needed, so its registry clean-up
		// happens on every start that gets this far.
		if ( viewerUpToDate == false )
		{
			if ( !refuseServerVersion )
			{
				// No installed version means a fresh install: the install texts are used, and the
				// empty string makes the dialog offer the 32/64-bit choice on 64-bit Windows.
				if ( ( strViewerVersion == null ) || ( strViewerVersion.length() == 0 ) )
				{
					bUpdate = false;
					strViewerVersion = "";
				}
				createShowAndProcessGetViewerDialogBox( strServerVersion, strViewerVersion, viewerDownloadUrl, bUpdate );
			}
		}
		m_debugFrame.append( "bOsBitness64bit: " + ( bOsBitness64bit ? "true" : "false" ) + ", bUpdate32bitViewer: " + ( bUpdate32bitViewer == null ? "null" : bUpdate32bitViewer.toString() ) );
		m_debugFrame.append( viewerVersionMessage + "\n" + strServerVersionMessage );
	}

	/**
	 * Checks is OS 64 bit or not.
	 *
	 * @return true if OS is 64 bitness, false otherwise.
	 */
	private boolean isOsBitness64bit()
	{
		// A 32-bit JVM on 64-bit Windows sees PROCESSOR_ARCHITECTURE as x86 but gets the real
		// architecture in PROCESSOR_ARCHITEW6432, so either variable naming AMD64 or IA64 means a
		// 64-bit OS.
		String architecture = System.getenv( "PROCESSOR_ARCHITECTURE" );
		String wow64Architecture = System.getenv( "PROCESSOR_ARCHITEW6432" );
		String[] _64bitArchitectures = { "AMD64", "IA64" };
		boolean bitness64 = false;

		// Missing variables become the text "null", so the equals calls below cannot fail on null
		// and the log shows them.
		architecture = architecture == null ? "null" : architecture;
		wow64Architecture = wow64Architecture == null ? "null" : wow64Architecture;

		m_debugFrame.append( "PROCESSOR_ARCHITECTURE: " + architecture );
		m_debugFrame.append( "PROCESSOR_ARCHITEW6432: " + wow64Architecture );

		for ( String _64bitArchitecture : _64bitArchitectures )
		{
			if ( architecture.equals( _64bitArchitecture ) || wow64Architecture.equals( _64bitArchitecture ) )
			{
				bitness64 = true;
				break;
			}
		}

		return bitness64;
	}

	/**
	 * Builds the dialog from a JOptionPane directly so it can be made always-on-top and hide on
	 * close while staying modal. setVisible blocks until the user answers. The result is the index
	 * of the chosen option, so with {yes, no} the indexes 0 and 1 line up with YES_OPTION and
	 * NO_OPTION.
	 */
	private int createShowOptionDialog( Object message, String title, int optionType, int messageType, Object[] options )
	{
		int    result = JOptionPane.CLOSED_OPTION;

		JOptionPane pane = new JOptionPane( message, messageType, optionType, null, options, null );

		pane.setComponentOrientation( JOptionPane.getRootFrame().getComponentOrientation() );

		// Stored in the static field so stop can dispose it.
		optionDialog = pane.createDialog( null, title );

		optionDialog.setAlwaysOnTop( true );
		optionDialog.setModal( true );
		optionDialog.setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );
		pane.selectInitialValue();
		optionDialog.setVisible( true );

		// Closing the window leaves no value that matches an option, so the result stays
		// CLOSED_OPTION.
		Object selectedValue = pane.getValue();

		if ( selectedValue == null || options == null )
		{
			return result;
		}
		for ( int counter = 0, maxCounter = options.length; counter < maxCounter; counter++ )
		{
			if ( options[ counter ].equals( selectedValue ) )
			{
				return counter;
			}
		}

		return result;
	}

	/**
	 * bUpgrade picks either the upgrade texts, whose message is filled with the server version, or
	 * the install texts. The answer then drives one of two paths: Yes downloads and opens an
	 * installer of the chosen bitness, and No writes a refusal to the registry.
	 */
	private void createShowAndProcessGetViewerDialogBox( final String strServerVersion, final String strViewerVersion, final String strViewerDownloadUrl, final boolean bUpgrade )
	{
		int answer            = JOptionPane.CLOSED_OPTION;
		String yesTerm        = LocalizedHandler.getSimpleMessage( "termYESUPPER" );
		String noTerm         = LocalizedHandler.getSimpleMessage( "termNOUPPER" );
		String message        = null;
		String title          = null;
		String noShowTitle    = null;

		if ( bUpgrade )
		{
			message      = LocalizedHandler.getCompoundMessage( "APPLET_UPGRADE_VIEWER_QUESTION_MESSAGE", new Format[] { null }, new Object[] { strServerVersion }, false );
			title        = LocalizedHandler.getSimpleMessage( "APPLET_UPGRADE_VIEWER_QUESTION_TITLE" );
			noShowTitle  = LocalizedHandler.getSimpleMessage( "APPLET_UPGRADE_VIEWER_QUESTION_NO_SHOW" );
		}
		else
		{
			message      = LocalizedHandler.getSimpleMessage( "APPLET_INSTALL_VIEWER_QUESTION_MESSAGE" );
			title        = LocalizedHandler.getSimpleMessage( "APPLET_INSTALL_VIEWER_QUESTION_TITLE" );
			noShowTitle  = LocalizedHandler.getSimpleMessage( "APPLET_INSTALL_VIEWER_QUESTION_NO_SHOW" );
		}

		// Both are required, the version for the refusal record and the URL for the download;
		// otherwise only the missing one is logged.
		if ( strServerVersion != null && strViewerDownloadUrl != null )
		{
			// Starts from the OS bitness, so on 32-bit Windows the 32-bit installer is always
			// chosen and no choice is shown.
			boolean download64bitViewer = bOsBitness64bit;
			JPanel pnRadio = null;
			JRadioButton cb32BIT = null;
			JCheckBox cbNoShow = new JCheckBox( noShowTitle );

			if ( download64bitViewer )
			{
				// An installed viewer of at least BIT_64_EXISTS_VERSION keeps its own platform.
				boolean isCurrentVersionGt64BitExistingVersion = false;

				if ( strViewerVersion != null && strViewerVersion.length() > 0 )
				{
					isCurrentVersionGt64BitExistingVersion = isFirstParameterVersionEqualsOrGreaterThanSecondParameterVersion( strViewerVersion, BIT_64_EXISTS_VERSION, 0 );
				}

				if ( isCurrentVersionGt64BitExistingVersion )
				{
					// Read with the view cached in bUpdate32bitViewer by the earlier Version read.
					String platform = getValueFromRegistry( "Platform" );

					if ( platform != null )
					{
						platform = platform.trim();
						m_debugFrame.append( "The OS is 64 bit and currently installed viewer's platform is " + platform );

						// Only the exact text x86, after trimming, switches to the 32-bit
						// installer; a missing or different Platform keeps 64 bit.
						if ( platform.equals( "x86" ) )
						{
							download64bitViewer = false;
						}
					}
				}
				else // user can choose the viewer bit version.
				{
					m_debugFrame.append( "User can choose viewer's bitness version (viewer's version is less than " + BIT_64_EXISTS_VERSION + " or no viewer installed)." );
					ButtonGroup groupBit = new ButtonGroup();

					pnRadio = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
					cb32BIT = new JRadioButton( "32 bit" );
					JRadioButton cb64BIT = new JRadioButton( "64 bit" );
					cb64BIT.setSelected( true );

					groupBit.add( cb32BIT );
					groupBit.add( cb64BIT );
					pnRadio.add( cb32BIT );
					pnRadio.add( cb64BIT );
				}
			}

			// When a choice is offered, the dialog shows the message with the radio panel;
			// otherwise the chosen bitness is appended to the message. The do-not-show checkbox is
			// added in both cases.
			answer = createShowOptionDialog( getDialogObjects( message, pnRadio, cbNoShow, download64bitViewer ), title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new String[] { yesTerm, noTerm } );

			if ( answer == JOptionPane.YES_OPTION )
			{
				File viewerFileToRun = null;
				m_debugFrame.append( "'Yes' option was selected." );

				// cb32BIT is non-null only when the radio buttons were shown, so only in that case
				// does the user's choice override the bitness.
				if ( download64bitViewer && cb32BIT != null )
				{
					if ( cb32BIT.isSelected() )
					{
						m_debugFrame.append( "User selected the 32 bit viewer to install." );
						download64bitViewer = false;
					}
					else
					{
						m_debugFrame.append( "User selected the 64 bit viewer to install." );
					}
				}

				m_debugFrame.append( "Getting the temporary directory path..." );

				// m_tempdir was resolved once in init and is null when no usable writable
				// directory was found; then nothing is downloaded.
				if ( m_tempdir == null )
				{
					m_debugFrame.append("The temporary directory path is null.\nUnable to download new viewer.");
				}
				else
				{
					m_debugFrame.append("Downloading the new viewer to the temporary directory ( " + m_tempdir + " ) ..." );

					viewerFileToRun = downloadViewer( strViewerDownloadUrl, m_tempdir, download64bitViewer );

					m_debugFrame.append("Is viewer downloaded? " + ( viewerFileToRun != null ) );
				}

				if ( viewerFileToRun != null )
				{
					m_debugFrame.append( "Viewer installation is starting..." );
					// Open the viewer installer.
					try
					{
						// Opening the .exe with the desktop's default handler starts the
						// installer; if Desktop is unsupported or fails, rundll32 is asked to
						// shell-execute the same path.
						Desktop.getDesktop().open( viewerFileToRun );
					}
					catch ( Exception ex )
					{
						m_debugFrame.append( "Exception: " + ex.toString() + "\n" + Helper.throwable2String( ex ) );
						m_debugFrame.append( "Trying shell execute..." );
						// Fall back to the shell when Desktop fails.
						try
						{
							Runtime.getRuntime().exec( "rundll32 SHELL32.DLL,ShellExec_RunDLL \""+ viewerFileToRun.getAbsolutePath() + "\"" );
						}
						catch( Exception shellEx )
						{
							m_debugFrame.append( "Exception: " + shellEx.toString() + "\n" + Helper.throwable2String( shellEx ) );
						}
					}

					// Registered after launching so the temporary installer is removed when the
					// JVM exits; downloadFile already registered it as well.
					viewerFileToRun.deleteOnExit();
				}
			}
			else if ( answer == JOptionPane.NO_OPTION )
			{
				if ( strServerVersion != null && !strServerVersion.equals( "" ) )
				{
					// A ticked checkbox means TodayDate is not written, so the refusal carries no
					// date and isRefusedVersion keeps honouring it on later days; unticked, the
					// refusal lasts only for today.
					boolean bCheckBox = cbNoShow.isSelected();
					m_debugFrame.append( "'No' option " + ( bCheckBox ? "and 'cbNoShow' checkbox " : "" ) + "was selected." );

					// Both existing values are looked up under either root and view, so each can
					// be deleted at its own location before the new refusal is written, possibly
					// elsewhere.
					RegistryValue todayVersionValueData = getValueFromRegistryForced( "TodayVersion" );
					RegistryValue todayDateValueData = getValueFromRegistryForced( "TodayDate" );

					try
					{
						// remove the previously stored 'TodayDate' value
						if ( todayDateValueData != null && todayDateValueData.data != null )
						{
							m_debugFrame.append( "Deleting TodayDate registry value ( " + todayDateValueData.data + " ) because it is outdated." );
							WinRegistry.deleteValue( todayDateValueData.hkey, CURRENT_USER_SETUP, "TodayDate", todayDateValueData.wow64 );
						}

						// remove the previously stored 'TodayVersion' value
						if ( todayVersionValueData != null && todayVersionValueData.data != null )
						{
							m_debugFrame.append( "Deleting TodayVersion registry value ( " + todayVersionValueData.data + " ) because it is outdated." );
							WinRegistry.deleteValue( todayVersionValueData.hkey, CURRENT_USER_SETUP, "TodayVersion", todayVersionValueData.wow64 );
						}
					}
					catch ( Exception e )
					{
						m_debugFrame.append( "Exception: " + e.toString() + "\n" + Helper.throwable2String( e ) );
					}

					try
					{
						m_debugFrame.append( "Set Refuse Version.\nWriting 'TodayVersion'" + ( !bCheckBox ? " and 'TodayDate' values" : " value" ) + " to registry..." );
						// Defaults to HKEY_LOCAL_MACHINE; only the install branch below can switch
						// it.
						int hkey = WinRegistry.HKEY_LOCAL_MACHINE;
						int[] hkeys = new int[] { WinRegistry.HKEY_LOCAL_MACHINE, WinRegistry.HKEY_CURRENT_USER };
						String setRegisterValue = null; // The registry version's value
						Integer wow64 = null;
						List<String> subKey = null; // Helps to find the appropriate registry key (currentuser or localmachine).
						List<Integer> wow6432Keys = getWow64KeysList( true );

						// Fresh install: REFUSE_ALL is written next to the first existing setup
						// key, searching HKEY_LOCAL_MACHINE before HKEY_CURRENT_USER and, on
						// 64-bit Windows, the 32-bit view before the 64-bit one. If no setup key
						// exists, createKey makes one and view 0 is used.
						if ( bUpgrade == false ) // When there is no install required.
						{
							setRegisterValue = REFUSE_ALL;

							for ( int checkHkey : hkeys )
							{
								for ( Integer wow6432Key : wow6432Keys )
								{
									if ( wow6432Key == null ) continue;

									try
									{
										subKey = WinRegistry.readStringSubKeys( checkHkey, CURRENT_USER_SETUP, wow6432Key.intValue() );
									}
									catch ( Exception e ) { }

									if ( subKey != null )
									{
										wow64 = wow6432Key;
										hkey = checkHkey;
										break;
									}
								}
								if ( subKey != null )
								{
									break;
								}
							}

							if ( subKey == null )
							{
								wow64 = 0;
								m_debugFrame.append( "Appropriate register key is missing. Creating..." );
								hkey = createKey( null );
							}
						}
						else if ( wow64 == null ) // When version update is required.
						{
							// Upgrade: the server version is written under HKEY_LOCAL_MACHINE in
							// the single view fixed by bUpdate32bitViewer. If that view was never
							// set on 64-bit Windows, the list has two entries, wow64 stays null
							// and nothing is written.
							List<Integer> keysList = getWow64KeysList();

							if ( keysList.size() == 1 )
							{
								wow64 = keysList.get( 0 );
							}
							else
							{
								m_debugFrame.append( "Error, the bUpdate32bitViewer's value is " + ( bUpdate32bitViewer == null ? "null" : bUpdate32bitViewer ) );
							}

							setRegisterValue = strServerVersion;
						}

						m_debugFrame.append( "bUpgrade: " + bUpgrade + ", hkey: " + hkey + ", wow64: " + ( wow64 != null ? wow64 : "null" ) );

						// Nothing is written unless the view is known.
						if ( wow64 != null )
						{
							m_debugFrame.append( "Writing todayValue: " + setRegisterValue );
							WinRegistry.writeStringValue( hkey, CURRENT_USER_SETUP, "TodayVersion", setRegisterValue, wow64 );

							if ( !bCheckBox )
							{
								String setRegisterDate = getCurrentDateInTodayDateFormat();
								m_debugFrame.append( "Writing todayDate: " + setRegisterDate );
								WinRegistry.writeStringValue( hkey, CURRENT_USER_SETUP, "TodayDate", setRegisterDate, wow64 );
							}
						}
					}
					catch ( Exception e )
					{
						m_debugFrame.append( "Exception: " + e.toString() + "\n" + Helper.throwable2String( e ) );
					}
				}
			}
		}
		else
		{
			if ( strServerVersion == null )
			{
				m_debugFrame.append( "The server version is null." );
			}
			if ( strViewerDownloadUrl == null )
			{
				m_debugFrame.append( "The viewer's download url is null." );
			}
		}
	}

	/**
	 * Returns array of objects which based on the parameters.
	 *
	 * @param questionMessage (String) message
	 * @param pnRadio (JPanel) components which contain the radio buttons
	 * @param cbNoShow (JCheckBox) no show option
	 * @param bit64 (boolean) true if viewer bitness is 64, false otherwise
	 * @return (Object[]) the combined dialog objects
	 */
	private Object[] getDialogObjects( String questionMessage, JPanel pnRadio, JCheckBox cbNoShow, boolean bit64 )
	{
		// An empty array means a dialog with no message. When the radio panel is present it
		// carries the bitness choice, so the message is left plain.
		if ( questionMessage == null || cbNoShow == null )
		{
			return new Object[] {};
		}

		if ( pnRadio != null )
		{
			return new Object[] { questionMessage, pnRadio, cbNoShow };
		}

		// Example: with bit64 true, the first element is the message followed by " ( 64 bit )",
		// and the checkbox follows it.
		return new Object[] { questionMessage + ( ( bit64 == true ) ? " ( 64 bit )" : " ( 32 bit )" ), cbNoShow };
	}

	/**
	 * Creates the key to the required register.
	 * Tries the root key HKEY_LOCAL_MACHINE first and falls back to HKEY_CURRENT_USER.
	 *
	 * @param subKey (String) (or null) the sub key name
	 * @return the key id
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private int createKey( String subKey ) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		// Tries HKEY_LOCAL_MACHINE first and returns the root that accepted the key, and
		// isUserAdmin relies on that value. A null or empty subKey means the setup key itself.
		int hkey = WinRegistry.HKEY_LOCAL_MACHINE;

		if ( subKey == null || subKey.length() == 0 )
		{
			subKey = CURRENT_USER_SETUP;
		}

		try
		{
			WinRegistry.createKey( hkey, subKey );
		}
		catch ( Exception e )
		{
			hkey = WinRegistry.HKEY_CURRENT_USER;
			try
			{
				WinRegistry.createKey( hkey, subKey );

				return hkey;
			}
			catch( Exception ex )
			{
				// When both roots fail, the HKEY_CURRENT_USER failure is the one rethrown, cast
				// back to its declared type.
				e = ex;
			}

			if ( e instanceof IllegalArgumentException )
			{
				throw ( IllegalArgumentException ) e;
			}
			if ( e instanceof IllegalAccessException )
			{
				throw ( IllegalAccessException ) e;
			}

			throw ( InvocationTargetException ) e;
		}

		return hkey;
	}

	/**
	 * Checks does the viewer version refused to install by user or not.
	 *
	 * @param serverVersion (String) the server version
	 * @param viewerVersion (String) the viewer version
	 * @return true if the version is refused, false otherwise
	 */
	private boolean isRefusedVersion( String serverVersion, String viewerVersion )
	{
		// Reads TodayVersion and TodayDate wherever they are found. No TodayVersion means nothing
		// is refused, and any leftover TodayDate is removed. REFUSE_ALL is dropped as soon as a
		// viewer is installed; otherwise it holds while its date is today, or indefinitely when
		// there is no date. A concrete version refuses server versions whose first two numbers do
		// not exceed its own, again limited by the date when one is stored.
		String strRefusedVersion = null;
		String strRefusedDate    = null;
		RegistryValue todayVersionValue = getValueFromRegistryForced( "TodayVersion" );
		RegistryValue todayDateValue = getValueFromRegistryForced( "TodayDate" );

		if ( todayVersionValue != null && todayVersionValue.data != null )
		{
			strRefusedVersion = todayVersionValue.data;
		}

		if ( todayDateValue != null && todayDateValue.data != null )
		{
			strRefusedDate = todayDateValue.data;
		}

		m_debugFrame.append( "The last refused viewer version: " + ( strRefusedVersion == null ? "null" : strRefusedVersion + " (hkey:" + todayVersionValue.hkey + ", wow64:" + todayVersionValue.wow64 + ")" ) );

		if ( strRefusedDate != null )
		{
			m_debugFrame.append( "strRefusedDate: " + strRefusedDate + " (hkey:" + todayDateValue.hkey + ", wow64:" + todayDateValue.wow64 + ")" );
		}

		if ( strRefusedVersion == null )
		{
			if ( strRefusedDate != null )
			{
				m_debugFrame.append( "Deleting TodayDate registry value because strRefusedVersion is null. ");
				try
				{
					WinRegistry.deleteValue( todayDateValue.hkey, CURRENT_USER_SETUP, "TodayDate", todayDateValue.wow64 );
				}
				catch ( Exception e )
				{
					m_debugFrame.append( "Exception: " + e.toString() + "\n" + Helper.throwable2String( e ) );
				}
			}

			return false;
		}

		if ( strRefusedVersion.equals( REFUSE_ALL ) )
		{
			if ( viewerVersion != null && viewerVersion.length() > 0 )
			{
				m_debugFrame.append( "Deleting TodayVersion ( " + REFUSE_ALL + " )" + ( strRefusedDate != null ? " and TodayDate" : "" ) + " because viewer exists... " );
				try
				{
					WinRegistry.deleteValue( todayVersionValue.hkey, CURRENT_USER_SETUP, "TodayVersion", todayVersionValue.wow64 );

					if ( strRefusedDate != null )
					{
						WinRegistry.deleteValue( todayDateValue.hkey, CURRENT_USER_SETUP, "TodayDate", todayDateValue.wow64 );
					}
				}
				catch ( Exception e )
				{
					m_debugFrame.append( "Exception: " + e.toString() + "\n" + Helper.throwable2String( e ) );
				}

				return false;
			}

			boolean isAllRefused = true;

			if ( strRefusedDate != null )
			{
				String currentDate = getCurrentDateInTodayDateFormat();
				m_debugFrame.append("The current date: " + currentDate + "\nThe last refused version's date: " + strRefusedDate);
				// Dates in yyyy.MM.dd split on dots into year, month and day, so this holds while
				// the stored date is today; from the next day on the stored date is smaller and
				// the refusal lapses.
				isAllRefused = isFirstParameterVersionEqualsOrGreaterThanSecondParameterVersion( strRefusedDate, currentDate, 0 );
			}

			if ( isAllRefused )
			{
				m_debugFrame.append( "All viewer version is refused." );
			}

			return isAllRefused;
		}

		// Only the first two numbers count. Refused "7.3.1" against server "7.3.4" gives pieces
		// 7,3 and 7,3, which are equal, so the result is true. Against "7.4.0" it compares 3 < 4,
		// so the result is false and the dialog reappears.
		boolean bRefuse = isFirstParameterVersionEqualsOrGreaterThanSecondParameterVersion( strRefusedVersion, serverVersion, 2 );

		if ( bRefuse == true && strRefusedDate != null )
		{
			String currentDate = getCurrentDateInTodayDateFormat();
			m_debugFrame.append("The current date: " + currentDate + "\nThe last refused version's date: " + strRefusedDate);
			bRefuse = isFirstParameterVersionEqualsOrGreaterThanSecondParameterVersion( strRefusedDate, currentDate, 0 );
		}

		return bRefuse;
	}

	/**
		* Returns the current date which is based on the TODAY_DATE_FORMAT attribute format
		*
		* @return (String) current date
		*/
	 private String getCurrentDateInTodayDateFormat()
	 {
	  // Uses the default calendar and time zone, so the day boundary that ends a dated refusal is
	  // local.
	  Calendar cal = Calendar.getInstance();

	  return  TODAY_DATE_FORMAT.format( cal.getTime() );
	 }

	/**
	 * Get the value from the register
	 * @param valueName (String) value name in register
	 *
	 * @return (String) value
	 */
	private String getValueFromRegistry( String valueName )
	{
		return getValueFromRegistry( valueName, null );
	}

	/**
	 * Get the value from the register
	 *
	 * @param valueName (String) value name in register
	 * @param hkey (Integer) (or null)
	 * @return (String) value
	 */
	private String getValueFromRegistry( String valueName, Integer hkey )
	{
		String value = null;
		// A null root means HKEY_LOCAL_MACHINE; the one-argument overload always passes null.
		int registryHkey = ( hkey == null ? WinRegistry.HKEY_LOCAL_MACHINE : hkey.intValue() );
		// Uses the restricted view list, so once bUpdate32bitViewer is set, later reads look only
		// in that view.
		List<Integer> wow6432Keys = getWow64KeysList( false );

		if ( valueName == null || valueName.length() == 0 )
		{
			m_debugFrame.append( "The method's parameter valueName is null or empty." );

			return null;
		}

		try
		{
			m_debugFrame.append( "Reading the " + valueName + " from registry..." );

			for ( Integer wow6432Key : wow6432Keys )
			{
				if ( wow6432Key == null ) continue;

				// Views are tried in list order, 32-bit before 64-bit, and the first non-empty
				// value wins.
				value = WinRegistry.readString( registryHkey, CURRENT_USER_SETUP, valueName, wow6432Key );

				if ( value != null && value.length() > 0 )
				{
					// The first hit under a non-zero view fixes bUpdate32bitViewer for the rest of
					// the session; view 0 on 32-bit Windows leaves it null.
					if ( wow6432Key != 0 && bUpdate32bitViewer == null )
					{
						bUpdate32bitViewer = ( wow6432Key == WinRegistry.KEY_WOW64_32KEY );
						m_debugFrame.append( ( bUpdate32bitViewer ? "Update 32 bit viewer." : "Update 64 bit viewer." ) + "wow64: " + wow6432Key );
					}

					break;
				}
			}
		}
		catch ( Exception e )
		{
			m_debugFrame.append("Exception: " + e.toString() + "\n" + Helper.throwable2String( e ) );
		}

		return value;
	}

	/**
	 * Get the value from the register
	 *
	 * @param valueName (String) value name in register
	 * @return (RegistryValue) value
	 */
	private RegistryValue getValueFromRegistryForced( String valueName )
	{
		// Unlike getValueFromRegistry, this searches both roots and both views regardless of
		// bUpdate32bitViewer, and returns where the value was found so it can be deleted at that
		// location. It returns null when the value is absent or empty everywhere, or when a read
		// throws before a hit.
		RegistryValue result = null;
		int[] registryKeys = new int[] { WinRegistry.HKEY_LOCAL_MACHINE, WinRegistry.HKEY_CURRENT_USER };
		List<Integer> wow6432Keys = getWow64KeysList( true );

		if ( valueName == null || valueName.length() == 0 )
		{
			m_debugFrame.append( "The method's parameter valueName is null or empty." );

			return null;
		}

		try
		{
			m_debugFrame.append( "Reading the " + valueName + " from registry..." );

			for ( int registryHkey : registryKeys )
			{
				for ( Integer wow6432Key : wow6432Keys )
				{
					if ( wow6432Key == null ) continue;

					String data = WinRegistry.readString( registryHkey, CURRENT_USER_SETUP, valueName, wow6432Key );

					if ( data != null && data.length() > 0 )
					{
						result = new RegistryValue( data, registryHkey, wow6432Key );
						break;
					}
				}

				if ( result != null )
				{
					break;
				}
			}
		}
		catch ( Exception e )
		{
			m_debugFrame.append("Exception: " + e.toString() + "\n" + Helper.throwable2String( e ) );
		}

		return result;
	}

	/**
	 * Get all wow6432Key values.
	 *
	 * @return all wow6432Key values
	 */
	private List<Integer> getWow64KeysList()
	{
		return getWow64KeysList( false );
	}

	/**
	 * Get all wow6432Key values (KEY_WOW64_32KEY: 32 bit registry view, KEY_WOW64_64KEY: 64 bit registry view).
	 *
	 * @param allKeys get all keys if true, false otherwise
	 * @return all wow6432Key values
	 */
	private List<Integer> getWow64KeysList( boolean allKeys )
	{
		// On 32-bit Windows the only view is 0, meaning no WOW64 flag. On 64-bit Windows both
		// views are listed, 32-bit first, unless bUpdate32bitViewer is known and allKeys is false;
		// in that case only the known view is returned.
		LinkedList<Integer> result = new LinkedList<Integer>();

		if ( bOsBitness64bit == false )
		{
			// 32 bit OS
			result.addLast( 0 );
		}
		else
		{
			// 64 bit OS
			if ( bUpdate32bitViewer == null || allKeys )
			{
				result.addLast( WinRegistry.KEY_WOW64_32KEY );
				result.addLast( WinRegistry.KEY_WOW64_64KEY );
			}
			else
			{
				if ( bUpdate32bitViewer == true )
				{
					result.addLast( WinRegistry.KEY_WOW64_32KEY );
				}
				else
				{
					result.addLast( WinRegistry.KEY_WOW64_64KEY );
				}
			}
		}

		return result;
	}

	/**
	 * Downloads the 32\64 bit depending parameter viewer to the destDirectoryPath.
	 *
	 * @param urlString (String) url address in String.
	 * @param destDirectoryPath (String) directory path where to save the file.
	 * @param downloadAs64bitViewer (boolean) downloads 64 bit viewer if true and 32 bit viewer otherwise
	 * @return File downloaded file
	 */
	private File downloadViewer( String urlString, String destDirectoryPath, boolean downloadAs64bitViewer )
	{
		// Requests the installer with a cBitness query of 64 or 32 and accepts only a URL with the
		// same protocol, host and port as the server parameter. If the 64-bit request fails with
		// FileNotFoundException, the same URL is retried with 32 in place of the trailing 64. The
		// resulting stream goes to downloadFile, which writes an erad*.exe temporary file.
		InputStream in = null;
		String urlStr = null;

		if ( downloadAs64bitViewer )
		{
			m_debugFrame.append( "Viewer version: 64 bit" );
			urlStr = urlString + "?cBitness=64";
		}
		else
		{
			m_debugFrame.append( "Viewer version: 32 bit" );
			urlStr = urlString + "?cBitness=32";
		}

		m_debugFrame.append( "viewerDownloadUrl: " + urlStr );

		// Get the viewer installer.
		try
		{
			URL viewerURL = new URL( urlStr );
			URL serverURL = new URL( getParameter( "server" ) );

			// The installer is run, so it is taken only from the applet's own server, over its protocol.
			if ( !viewerURL.getProtocol().equals( serverURL.getProtocol() ) || !viewerURL.getHost().equalsIgnoreCase( serverURL.getHost() ) || viewerURL.getPort() != serverURL.getPort() )
			{
				m_debugFrame.append( "The viewer is downloaded only from the server: " + serverURL );
				return null;
			}
			in = viewerURL.openStream();
		}
		catch ( Exception e )
		{
			m_debugFrame.append("Download error.\nException: " + e.toString() + "\n" + Helper.throwable2String( e ) );
			closeInputStream( in );

			// Only a missing 64-bit installer gets the fallback; lastIndexOf finds the 64 of the
			// cBitness query appended above, and everything from there on is replaced by 32.
			if ( downloadAs64bitViewer && e instanceof FileNotFoundException )
			{
				int index = urlStr.lastIndexOf( "64" );

				if ( index >= 0 )
				{
					m_debugFrame.append( "Downloading 32 bit viewer..." );

					try
					{
						in = new URL( urlStr.substring( 0, index ) + "32" ).openStream();
					}
					catch ( Exception ex )
					{
						m_debugFrame.append( "Download error.\nException: " + ex.toString() + "\n" + Helper.throwable2String( ex ) );
						closeInputStream( in );

						return null;
					}
				}
			}
			else
			{
				// Other failures, or any failure of a 32-bit request, give up without a retry.
				return null;
			}
		}

		// Copy the viewer installer to TEMP directory.
		return downloadFile( in, "erad", ".exe", destDirectoryPath, false );
	}

	/**
	 * Closes the input stream.
	 *
	 * @param in (InputStream) input stream.
	 */
	private void closeInputStream( InputStream in )
	{
		// Accepts null and only logs close failures, so it can be called from error paths.
		if ( in == null ) return;

		try
		{
			in.close();
		}
		catch ( Exception e )
		{
			m_debugFrame.append("Close input stream error.\nException: " + e.toString() + "\n" + Helper.throwable2String( e ) );
		}
	}

	/**
	 * Downloads the file from input stream to the destDirectoryPath.
	 *
	 * @param in (InputStream) input stream.
	 * @param name (String) name of the downloaded file
	 * @param extension (String) extension of the downloaded file
	 * @param destDirectoryPath (String) directory path where to save the file.
	 * @param fileNameAsParameterName (boolean) true if the downloaded file's name will be the parameters name false otherwise
	 * @return File downloaded file
	 */
	private File downloadFile( InputStream in, String name, String extension, String destDirectoryPath, boolean fileNameAsParameterName )
	{
		// Copies the stream into destDirectoryPath, either as name+extension or as a new temporary
		// file whose name starts with name; earlier files matching name are first removed through
		// Helper.deleteFiles. Every path closes the stream. The result is null for bad arguments
		// or for a failure to create, copy or close.
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		// name needs at least three characters because File.createTempFile rejects shorter
		// prefixes.
		if ( in == null ||
				name == null ||
				name.length() < 3 ||
				extension == null ||
				extension.equals( "" ) ||
				destDirectoryPath == null )
		{
			m_debugFrame.append( "Download error because of the wrong downloadFile method's parameters." );
			closeInputStream( in );
			return null;
		}

		File destFile = null;

		if ( fileNameAsParameterName )
		{
			String fullName = name + extension;
			m_debugFrame.append("Deleting old file ( " + fullName +" ) from destDirectoryPath:" + destDirectoryPath);
			Helper.deleteFiles( destDirectoryPath, fullName );
			// The directory and name are joined by plain concatenation, so in this branch
			// destDirectoryPath has to end with a separator.
			destFile = new File( destDirectoryPath + fullName );
			m_debugFrame.append("destFile's absolute path: " + destFile.getAbsolutePath());
		}
		else
		{
			m_debugFrame.append("Deleting old files (starting with " + name+" ) from destDirectoryPath:" + destDirectoryPath);
			Helper.deleteFiles( destDirectoryPath, name );
			try
			{
				// createTempFile inserts a generated part between prefix and extension, so each
				// download gets a new file name.
				destFile = File.createTempFile( name, extension, new File( destDirectoryPath ) );
			}
			catch (Exception e)
			{
				m_debugFrame.append("File create error.\nException: " + e.toString() + "\n" + Helper.throwable2String( e ) );
				closeInputStream( in );
				return null;
			}
		}

		// Transfer bytes from the InputStream to the file created.
		try
		{
			bis = new BufferedInputStream( in );
			bos = new BufferedOutputStream( new FileOutputStream( destFile ), 2048 );

			// Registered before copying, so a partly written file is also removed when the JVM
			// exits.
			destFile.deleteOnExit();

			// Here we do actual data transfer
			byte[] buf = new byte[ 2048 ];
			int sizeBuf;

			// Reads up to 2048 bytes at a time until read returns -1 at end of stream, and writes
			// only the count actually read.
			while ( ( sizeBuf = bis.read( buf, 0, buf.length ) ) != -1 )
			{
				bos.write( buf, 0, sizeBuf );
			}
		}
		catch ( Exception e )
		{
			m_debugFrame.append("Download error.\nException: " + e.toString() + "\n" + Helper.throwable2String( e ) );
			return null;
		}
		finally
		{
			// Close the streams.
			try
			{
				// The streams are released in finally even when the copy failed; a failed flush or
				// close also makes the method return null.
				closeInputStream( bis );
				if ( bos != null )
				{
					bos.flush();
					bos.close();
				}
			}
			catch ( Exception e )
			{
				m_debugFrame.append("Exception: " + e.toString() + "\n" + Helper.throwable2String( e ) );
				return null;
			}
		}

		return destFile;
	}

	/**
	 * Returns the temporary directory path which can be used.
	 *
	 * @return (String) the temporary directory path
	 */
	private String getTempDirectoryPath()
	{
		// Tries java.io.tmpdir, then TMP, TEMP and USERPROFILE in order, and stops at the first
		// value that isPathUsable accepts. A rejected value, or a lookup blocked by the security
		// manager, moves on to the next source. Null when none qualifies.
		String tmpdir = null;

		try
		{
			tmpdir = System.getProperty( TEMP_DIR_SYSTEM_PROPERTY );
		}
		catch ( SecurityException se )
		{
			m_debugFrame.append( "Doesn't allow access to the " + TEMP_DIR_SYSTEM_PROPERTY + " system property." );
			m_debugFrame.append( "Exception: " + se.toString() + "\n" + Helper.throwable2String( se ) );
		}
		catch ( Exception e )
		{
			m_debugFrame.append( "Get directory error." );
			m_debugFrame.append( "Exception: " + e.toString() + "\n" + Helper.throwable2String( e ) );
		}

		if ( !isPathUsable( tmpdir ) )
		{
			tmpdir = null;
		}

		// The loop condition stops as soon as tmpdir is non-null, which happens only for a path
		// that passed isPathUsable.
		for ( int counter = 0; ( tmpdir == null ) && ( counter < TEMP_DIR_ENVIRONMENT_VARIABLES.length ); counter++ )
		{
			try
			{
				tmpdir = System.getenv( TEMP_DIR_ENVIRONMENT_VARIABLES[ counter ] );
			}
			catch ( SecurityException se )
			{
				m_debugFrame.append( "Doesn't allow access to the " + TEMP_DIR_ENVIRONMENT_VARIABLES[ counter ] + " environment variable name." );
				m_debugFrame.append( "Exception: " + se.toString() + "\n" + Helper.throwable2String( se ) );
			}
			catch ( Exception e )
			{
				m_debugFrame.append( "Get directory error." );
				m_debugFrame.append( "Exception: " + e.toString() + "\n" + Helper.throwable2String( e ) );
			}

			if ( !isPathUsable( tmpdir ) )
			{
				tmpdir = null;
			}
		}

		return tmpdir;
	}

	/**
	 * Checks is the path usable.
	 *
	 * @param path (String) (or null)
	 * @return (boolean) true if the parameter path is usable
	 */
	private boolean isPathUsable( String path )
	{
		// A path is usable when it names an existing directory and the access controller grants
		// write permission on it; a denied check or a SecurityException from the directory test
		// yields false.
		try
		{
			if ( path == null || !(new File(path).isDirectory()) )
			{
				return false;
			}

			try 
        	{
        		AccessController.checkPermission( new FilePermission(path, "write" ) );

            	return true;
        	}
        	catch ( AccessControlException e) 
        	{
        		m_debugFrame.append("Exception: " + e.toString() + "\n" + Helper.throwable2String( e ) );
        	}

		}
		catch ( SecurityException e )
		{
			m_debugFrame.append("Exception: " + e.toString() + "\n" + Helper.throwable2String( e ) );
		}

		return false;
	}

	public void stop()
	{
		// Disposes the debug frame and the option dialog; because the dialog field is static, the
		// most recently built dialog is the one closed.
		m_debugFrame.append( "Applet is stopping..." );

		m_debugFrame.dispose();

		if ( optionDialog != null )
		{
			optionDialog.dispose();
		}
	}

	/**
	 * Checks is version number of first parameter equals or greater.
	 *
	 * @param firstVersion (String) the version which should be equal or greater
	 * @param secondVersion (String) the version to compare with
	 * @param numberOfImportantNumbers (int) how many leading version numbers are compared.
	 *            Note: 0 means the whole versions strings has to be checked.
	 * @return true if the firstVersion is greater or the same then the secondVersion otherwise return false.
	 */
	 private boolean isFirstParameterVersionEqualsOrGreaterThanSecondParameterVersion( String firstVersion, String secondVersion, int numberOfImportantNumbers )
	 {
         // Splits both strings into pieces on dots, whitespace, "(Build" and ")", then compares
         // the pieces as integers. With a count of 0, the shorter length is compared, and the
         // extra pieces of the longer version matter only if one of them is non-zero. A positive
         // count truncates both to that length or pads them with zeros. Null inputs, a negative
         // count or a non-numeric piece give false.
         String   strComparingError = "The viewer versions comparison was failed.";
         String   strVersionPattern = "[\\.\\s]|\\(Build|\\)";
		 String[] arr2Version = null; // The secondVersion's array.
		 String[] arrShouldBeGreaterThan2Version = null; // The firstVersion's array.
		 int      limitStrArray = -1;
		 int      curr2VersionPiece = 0; // The secondVersion's array's current value.
		 int      currShouldBeGreaterThan2VersionPiece = 0; // The firstVersion's array's current value.

	 	 if ( numberOfImportantNumbers < 0 )
		 {
			 m_debugFrame.append( "The numberOfImportantNumbers parameter is less than 0.\n" + strComparingError );
			 return false;
		 }

		 if ( secondVersion != null && firstVersion != null )
		 {
			 int max2VersionPiecesCount = getMaxLengthOfVersionNumber( secondVersion, strVersionPattern );
			 int maxShouldBeGreaterThan2VersionPiecesCount = getMaxLengthOfVersionNumber( firstVersion, strVersionPattern );

			 // getMaxLengthOfVersionNumber counts characters, not pieces, so "7.3" (2) is not
			 // short for a count of 2; only when both values fall below the count does the call
			 // become a whole-version comparison.
			 if ( max2VersionPiecesCount < numberOfImportantNumbers && maxShouldBeGreaterThan2VersionPiecesCount < numberOfImportantNumbers )
			 {
				 numberOfImportantNumbers = 0;
				 System.out.println("numberOfImportantNumbers:" + numberOfImportantNumbers);
			 }

			 arr2Version = getVersionNumberInArray( secondVersion, strVersionPattern, numberOfImportantNumbers );
			 arrShouldBeGreaterThan2Version = getVersionNumberInArray( firstVersion, strVersionPattern, numberOfImportantNumbers );

			 if ( arr2Version == null || arrShouldBeGreaterThan2Version == null )
			 {
				 StringBuffer error = new StringBuffer();

				 if ( arr2Version == null )
				 {
					 error.append( "The arr2Version is null.\n" );
				 }
				 if ( arrShouldBeGreaterThan2Version == null )
				 {
					 error.append( "The arrShouldBeGreaterThan2Version is null.\n" );
				 }

				 m_debugFrame.append( error.toString() + strComparingError );

				 return false;
			 }

			 if ( numberOfImportantNumbers == 0 )
			 {
				 int offset = arr2Version.length;

				 if ( offset > arrShouldBeGreaterThan2Version.length )
				 {
					 limitStrArray = 0;
					 numberOfImportantNumbers = arrShouldBeGreaterThan2Version.length;
				 }
				 else if ( offset < arrShouldBeGreaterThan2Version.length )
				 {
					 limitStrArray = 1;
					 numberOfImportantNumbers = offset;
				 }
				 else
				 {
					 numberOfImportantNumbers = offset;
				 }
			 }

			 try
			 {
				 m_debugFrame.append("2Version:");

				 for ( String val2 : arr2Version )
				 {
					 m_debugFrame.append( val2 );
				 }

				 m_debugFrame.append("shouldBeGreaterThan2Version:");

				 for ( String val3 : arrShouldBeGreaterThan2Version )
				 {
					 m_debugFrame.append( val3 );
				 }

				 for ( int counter = 0; counter < numberOfImportantNumbers; counter++ )
				 {
					 // A non-numeric piece makes parseInt throw NumberFormatException, which the
					 // catch below reports as a failed comparison.
					 curr2VersionPiece = Integer.parseInt( arr2Version[ counter ] );
					 currShouldBeGreaterThan2VersionPiece = Integer.parseInt( arrShouldBeGreaterThan2Version[ counter ] );

					 // The first differing piece decides the result; equal pieces move on to the
					 // next.
					 if ( currShouldBeGreaterThan2VersionPiece < curr2VersionPiece )
					 {
						 m_debugFrame.append( "The currShouldBeGreaterThan2VersionPiece ( " + currShouldBeGreaterThan2VersionPiece + " ) is smaller than curr2VersionPiece ( " + curr2VersionPiece + " ) " );

						 return false;
					 }

					 if ( currShouldBeGreaterThan2VersionPiece > curr2VersionPiece )
					 {
						 m_debugFrame.append( "The currShouldBeGreaterThan2VersionPiece ( " + currShouldBeGreaterThan2VersionPiece + " ) is bigger than curr2VersionPiece ( " + curr2VersionPiece + " ) " );
						 m_debugFrame.append( "Return value: true" );

						 return true;
					 }

					 m_debugFrame.append( "The currShouldBeGreaterThan2VersionPiece ( " + currShouldBeGreaterThan2VersionPiece + " ) is equals with curr2VersionPiece ( " + curr2VersionPiece + " ) " );
				 }

				 if ( limitStrArray == 0 )
				 {
					 // The second version is longer: any non-zero extra piece makes it greater.
					 int i2 = numberOfImportantNumbers;
					 int arr2VersionLength = arr2Version.length;

					 while ( i2 < arr2VersionLength && arr2Version[ i2 ].equals( "0" ) )
					 {
						 ++i2;
					 }
					 if ( i2 < arr2VersionLength )
					 {
						 m_debugFrame.append( "The strShouldBeGreaterThan2Version: " + firstVersion + " is smaller than str2Version: " + secondVersion );

						 return false;
					 }
				 }
				 else if ( limitStrArray == 1 )
				 {
					 // The first version is longer: any non-zero extra piece makes it greater.
					 int iShouldBeGreaterThan2Version = numberOfImportantNumbers;
					 int arrShouldBeGreaterThan2VersionLength = arrShouldBeGreaterThan2Version.length;

					 while ( iShouldBeGreaterThan2Version < arrShouldBeGreaterThan2VersionLength && arrShouldBeGreaterThan2Version[ iShouldBeGreaterThan2Version ].equals( "0" ) )
					 {
						 ++iShouldBeGreaterThan2Version;
					 }
					 if ( iShouldBeGreaterThan2Version < arrShouldBeGreaterThan2VersionLength )
					 {
						 m_debugFrame.append( "The strShouldBeGreaterThan2Version: " + firstVersion + " is bigger than str2Version: " + secondVersion );

						 return true;
					 }
				 }

				 m_debugFrame.append( "The strShouldBeGreaterThan2Version: " + firstVersion + " is equals with str2Version: " + secondVersion );
			 }
			 catch ( NumberFormatException nfe )
			 {
				 m_debugFrame.append( strComparingError + "\nException: " + nfe.toString() + "\n" + Helper.throwable2String( nfe ) );

				 return false;
			 }
		 }
		 else
		 {
			 StringBuffer error = new StringBuffer();

			 if ( secondVersion == null )
			 {
				 error.append( "The second parameter is null.\n" );
			 }
			 if ( firstVersion == null )
			 {
				 error.append( "The first parameter is null.\n" );
			 }

			 m_debugFrame.append( error.toString() + strComparingError );

			 return false;
		 }

		 // Reached when all compared pieces are equal and any extra pieces are zero, so equal
		 // versions count as greater-or-equal.
		 return true;
	 }

	 /**
	  * Returns maximum length of the version number.
	  *
	  * Example: if versionString = "7.3" result is 2.
	  * Example: if versionString = "7.3.1.667" result is 6.
	  *
	  * @param versionString (String) the version in String
	  * @param patternToDelete (String) the ignored pattern of the String
	  * @return (int) maximum length of the version number
	  */
	 private int getMaxLengthOfVersionNumber( String versionString, String patternToDelete )
	 {
		 // Subtracts one per match of the pattern, so a multi-character match such as "(Build"
		 // still counts as one. Example: "7.3 (Build 12)" has 14 characters and 5 matches, giving
		 // 9.
		 if ( versionString == null || patternToDelete == null )
		 {
			 return 0;
		 }

		 Matcher patternMatcher = Pattern.compile( patternToDelete ).matcher( versionString );
		 int versionStringLength = versionString.length();

		 int numberOfCharsToSubtract = 0; // one per match of the ignored pattern

		 while( patternMatcher.find() )
		 {
			 ++numberOfCharsToSubtract;
		 }

		 return versionStringLength - numberOfCharsToSubtract;
	 }

	 	/**
	 	 * Split by regex and return array of numbers.
	 	 *
	 	 * @param versionString (String) version string
	 	 * @param patternToSplitBy (String) regex to split the version string by
	 	 * @param numberOfImportantNumbers (int) maximum length of the push values into array
	 	 * @return (String[]) array of numbers, or null if there is none
	 	 */
	 	private String[] getVersionNumberInArray( String versionString, String patternToSplitBy, int numberOfImportantNumbers )
	 	{
	 		// Split leaves empty strings where separators touch, as around "(Build", and these are
	 		// skipped. Example: "7.3 (Build 12)" gives 7, 3, 12 with a count of 0 and 7, 3 with a
	 		// count of 2; "7" with a count of 2 gives 7, 0. Null only when nothing remains.
	 		if ( versionString == null || patternToSplitBy == null || numberOfImportantNumbers < 0 )
	 		{
	 			return null;
	 		}

			int  count   = 0;
			LinkedList< String > linkedList = new LinkedList< String >();

			for ( String val : versionString.split( patternToSplitBy ) )
			{
				if ( val != null && !val.equals( "" ) && ( numberOfImportantNumbers == 0 || count < numberOfImportantNumbers ) )
				{
					linkedList.addLast( val );
					++count;
				}
				else if ( numberOfImportantNumbers != 0 && count >= numberOfImportantNumbers )
				{
					break;
				}
			}

		  	// Padding happens only with a positive count, and it ensures every compared position
		  	// exists in both arrays.
		  	while( linkedList.size() < numberOfImportantNumbers )
		  	{
		  		linkedList.addLast( "0" );
		  	}

		  	if ( linkedList.isEmpty() )
		  	{
		  		return null;
		  	}

			return linkedList.toArray( new String[] {} );
	  	}

	/**
	 * Pairs a found value with the root and WOW64 view it came from, so the deletions in
	 * isRefusedVersion and in the No branch hit that exact location.
	 */
	private static class RegistryValue
	{
		private String data;
		private int hkey;
		private int wow64;

		private RegistryValue( String data, int hkey, int wow64 )
		{
			this.data = data;
			this.hkey = hkey;
			this.wow64 = wow64;
		}
	}
}
