/*
 * Drives the applets end to end in one JVM. An UploadServer on a free port stores uploads in a
 * temp folder and logs each request to an in-memory stream. Each applet gets a Browser host that
 * queues the URLs it is sent to. Tests click applets on the event thread, poll UI state there with
 * a timeout, then check the last upload line in the log, the stored files and the redirect URL.
 * Per @Order, localizedTexts runs first and the unknown-format test second, before the unordered
 * tests.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import browser.AppletHost;
import server.UploadServer;

/**
 * The applets' jobs as the host runs them, against the server stand-in; the file choosers are
 * replaced by the files that the user would pick.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppletJobsTest {
	@TempDir
	static File tmp;
	static HttpServer server;
	static File uploads;
	/**
	 * Everything the server prints goes here. lastUpload reads only the final line, so each test
	 * must check right after its own upload, before any other request is logged.
	 */
	static ByteArrayOutputStream log = new ByteArrayOutputStream();
	static String base;

	/** The host's stub and context, recording where the applet sends the browser. */
	static class Browser extends AppletHost {
		/**
		 * showDocument may run on any thread. next blocks until a URL arrives and returns null
		 * after 20 seconds.
		 */
		BlockingQueue<String> m_shown = new LinkedBlockingQueue<String>();

		Browser(URL page, String... params) {
			super(page, map(params));
		}

		@Override
		public void showDocument(URL url) {
			m_shown.add(url.toString());
		}

		String next() throws InterruptedException {
			return m_shown.poll(20, TimeUnit.SECONDS);
		}
	}

	static Map<String, String> map(String... params) {
		Map<String, String> map = new HashMap<String, String>();
		// Arguments come in name, value pairs, e.g. "a","1","b","2" gives {a=1, b=2}; an odd count
		// throws on the last name.
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return map;
	}

	@BeforeAll
	static void startServer() throws IOException {
		uploads = new File(tmp, "uploads");
		uploads.mkdirs();
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = UploadServer.start(0, uploads, new PrintStream(log, true));
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// the real server's answer to a refused upload
		server.createContext("/refused", exchange -> {
			byte[] answer = "#Result=ERROR quota exceeded".getBytes("UTF-8");
			// The body is closed and the status is 200, so the failure shows only in the answer
			// text. This exercises UploadTask's error-marker check, not its status check.
			exchange.getRequestBody().close();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/**
	 * Follows a plug-in's lifecycle on the calling thread. The stub must be set before init so
	 * getParameter and getAppletContext work inside init.
	 */
	static <A extends Applet> A start(A applet, Browser browser) {
		applet.setStub(browser);
		applet.init();
		applet.start();
		return applet;
	}

	static void click(final ActionListener applet) throws Exception {
		// Passes a null event, so the applets' actionPerformed must not read it. invokeAndWait
		// returns when the handler ends, while work it hands to SwingWorkers keeps running.
		SwingUtilities.invokeAndWait(() -> applet.actionPerformed(null));
	}

	static boolean onEdt(final BooleanSupplier condition) throws Exception {
		// A one-element array carries the result out of the lambda, since a captured local must be
		// effectively final.
		final boolean[] result = new boolean[1];
		SwingUtilities.invokeAndWait(() -> result[0] = condition.getAsBoolean());
		return result[0];
	}

	static void await(BooleanSupplier condition) throws Exception {
		// Polls every 50 ms for up to 20 seconds, checking on the event thread so Swing state is
		// read there.
		long end = System.currentTimeMillis() + 20000;
		while (!onEdt(condition)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	/** The last upload's line of the server: sessionid, fields, stored name. */
	static Matcher lastUpload() {
		String[] lines = log.toString().trim().split("\n");
		// Group 1 is the session id, group 2 the bracketed field list and group 3 the stored name;
		// find allows text before and after the match.
		Matcher m = Pattern.compile("sessionid=(\\S+) fields=\\[(.*)\\] stored=(\\S+) size=").matcher(lines[lines.length - 1]);
		assertTrue(m.find(), lines[lines.length - 1]);
		return m;
	}

	static File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		// Creates missing parent folders, so a name such as sub/IM2 makes a subfolder.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	static List<String> entries(File zip) throws IOException {
		List<String> names = new ArrayList<String>();
		ZipFile zipFile = new ZipFile(zip);
		// Collections.list copies the entries, so the zip can be closed before the names are
		// returned.
		for (ZipEntry entry : Collections.list(zipFile.entries())) {
			names.add(entry.getName());
		}
		zipFile.close();
		return names;
	}

	FileUploader fileUploader(final File[] picked, String uploadPath) {
		// The anonymous subclass replaces the file chooser: getFiles returns the given array, and
		// null acts as a cancelled choice.
		FileUploader applet = new FileUploader() {
			private static final long serialVersionUID = 1L;

			@Override
			protected File[] getFiles() {
				return picked;
			}
		};
		// redirecturl already has a query, so the tests check that the applet appends its
		// parameters with &.
		return start(applet, new Browser(null, "server", base, "sessionid", "S1", "uploadurl", base + uploadPath,
				"uploadurlfiles", base + "/cases/uploadfiles.jsp", "redirecturl", base + "/cases/import.jsp?a=1"));
	}

	@Test
	@Order(1)
	void localizedTexts() throws Exception {
		String key = "SCANNER_APPLET_CANNOT_CONVERT";
		// With an empty session id the server refuses, load returns its error answer and nothing
		// is cached, so the key still gives null.
		assertEquals("#Result=ERROR no session", LocalizedHandler.load(base, "", new String[] { key }));
		assertNull(LocalizedHandler.getSimpleMessage(key));

		// Unknown keys can be requested along with known ones; a missing key gives null and does
		// not fail the load.
		LocalizedHandler.load(base, "S1", new String[] { key, "APPLET_UPGRADE_VIEWER_QUESTION_MESSAGE", "NO_SUCH_KEY" });
		assertEquals("cannot be converted to JPEG.", LocalizedHandler.getSimpleMessage(key));
		assertNull(LocalizedHandler.getSimpleMessage("NO_SUCH_KEY"));
		// The boolean decides whether the result's first letter is capitalised: true turns version
		// into Version, while false keeps it lower case.
		assertEquals("Version 7.4: a new version of the viewer. Do you want to upgrade now?",
				LocalizedHandler.getCompoundMessage("APPLET_UPGRADE_VIEWER_QUESTION_MESSAGE", new Format[] { null },
						new Object[] { "version 7.4" }, true));
		assertEquals("version 7.4: a new version of the viewer. Do you want to upgrade now?",
				LocalizedHandler.getCompoundMessage("APPLET_UPGRADE_VIEWER_QUESTION_MESSAGE", new Format[] { null },
						new Object[] { "version 7.4" }, false));
	}

	@Test
	@Order(2)
	void convertToJpgOfAnUnknownFormatFailsWithTheText() throws IOException {
		// The text is no image, so conversion fails. The expected message reuses the text loaded
		// in localizedTexts, which is why this test is ordered second.
		File file = write(tmp, "picture.xyz", "not a picture");
		try {
			Helper.convertToJpg(file.getPath(), file.getPath(), "XYZ", 80);
			throw new AssertionError("no exception");
		} catch (RuntimeException e) {
			assertEquals("ERROR: picture.xyz cannot be converted to JPEG.", e.getMessage());
		}
	}

	@Test
	void fileUploaderUploadsTheDicomdir() throws Exception {
		// A folder name with a space, # and & checks that cStudydir is URL-encoded as ISO-8859-1
		// in the redirect.
		File dicomdir = write(new File(tmp, "cd #1 & 2"), "DICOMDIR", "dicomdir bytes");
		FileUploader applet = fileUploader(new File[] { dicomdir }, "/cases/uploaddicomdir.jsp");
		click(applet);
		String shown = ((Browser) applet.getAppletContext()).next();
		String stored = lastUpload().group(3);
		// The stored name is read from the server log, so the redirect must carry exactly the name
		// the server gave back.
		assertEquals(base + "/cases/import.jsp?a=1&cTempName=" + stored + "&cStudydir="
				+ URLEncoder.encode(dicomdir.getParent(), "ISO-8859-1"), shown);
		assertEquals("dicomdir bytes", new String(Files.readAllBytes(new File(uploads, stored).toPath()), "UTF-8"));
	}

	@Test
	void fileUploaderZipsAndUploadsTheFiles() throws Exception {
		String tempdir = System.getProperty("java.io.tmpdir");
		// Points java.io.tmpdir at the test folder so the applet's saved-folder file lands where
		// the last assertion reads it. The finally block restores the old value for the other
		// tests.
		System.setProperty("java.io.tmpdir", tmp.getPath());
		try {
			File dir = new File(tmp, "files");
			FileUploader applet = fileUploader(new File[] { write(dir, "IM1", "one"), write(dir, "IM2", "two") },
					"/cases/uploaddicomdir.jsp");
			click(applet);
			String shown = ((Browser) applet.getAppletContext()).next();
			Matcher upload = lastUpload();
			assertEquals("S1", upload.group(1));
			assertEquals(base + "/cases/import.jsp?a=1&cTempName=" + upload.group(3) + "&cStudydir="
					+ URLEncoder.encode(dir.getPath(), "ISO-8859-1") + "&cFilesOnly=true", shown);
			assertEquals(Arrays.asList("IM1", "IM2"), entries(new File(uploads, upload.group(3))));
			// The applet saves the chosen folder's path in this file.
			assertEquals(dir.getPath(), Helper.readTextFile(tmp + "/" + FileUploader.SAVED_DIR_FILENAME));
		} finally {
			System.setProperty("java.io.tmpdir", tempdir);
		}
	}

	@Test
	void fileUploaderCancelledShowsTheTextThenTheButton() throws Exception {
		// A null file array is what the chooser gives on cancel here.
		final FileUploader applet = fileUploader(null, "/cases/uploaddicomdir.jsp");
		click(applet);
		// The result text shows right after the click. The start card, the first component, comes
		// back later, which is what await waits for.
		assertTrue(onEdt(() -> applet.m_resultPanel.isVisible()));
		assertEquals("The upload was cancelled.", applet.m_resultPanel.m_label.getText());
		await(() -> applet.getContentPane().getComponent(0).isVisible());
	}

	@Test
	void refusedUploadGivesNullAndTheErrorText() throws Exception {
		// Called directly: the refused context answers 200 with the error marker, so get returns
		// null.
		UploadTask task = new UploadTask(base + "/refused", write(tmp, "IM3", "three").getPath(), new DebugFrame(), "cFile");
		task.execute();
		assertNull(task.get());

		// Through the applet, that null result becomes the general upload error text.
		final FileUploader applet = fileUploader(new File[] { write(new File(tmp, "cd2"), "DICOMDIR", "x") }, "/refused");
		click(applet);
		await(() -> applet.m_resultPanel.isVisible());
		assertEquals("An error occurred while uploading.", applet.m_resultPanel.m_label.getText());
	}

	@Test
	void keyUploaderStoresTheKeyAndChecksTheEject() throws Exception {
		final File key = write(new File(tmp, "usb"), "privateNEW.der", "key bytes");
		final KeyUploader applet = start(new KeyUploader() {
			private static final long serialVersionUID = 1L;

			@Override
			protected File getFile() {
				return key;
			}
		}, new Browser(null, "sessionid", "S1", "uploadurl", base + "/cases/uploadkey.jsp", "redirecturl", base + "/done"));
		click(applet);
		// m_remove turns true once the key is stored and the applet waits for the medium to be
		// taken out.
		await(() -> applet.m_remove);
		// The key is stored under a fixed name, whatever the picked file is called.
		assertEquals("boci.boc", lastUpload().group(3));
		assertEquals("key bytes", new String(Files.readAllBytes(new File(uploads, "boci.boc").toPath()), "UTF-8"));

		// Clicking while the key file still exists reports that removal was not done and returns
		// to the start card.
		click(applet);
		assertEquals("Error: removing not done properly", applet.m_resultPanel.m_label.getText());
		await(() -> applet.getContentPane().getComponent(0).isVisible());

		click(applet);
		await(() -> applet.m_remove);
		// Deleting the file acts as pulling out the USB medium; the next click then sends the
		// browser to redirecturl.
		assertTrue(key.delete());
		click(applet);
		assertEquals(base + "/done", ((Browser) applet.getAppletContext()).next());
	}

	@Test
	void studyUploaderZipsAndUploadsTheStudy() throws Exception {
		File study = new File(tmp, "study");
		write(study, "DICOMDIR", "d");
		write(study, "IM1", "1");
		write(study, "sub/IM2", "2");
		// Parameters arrive URL-encoded: filenames decodes to IM1, a newline and sub/IM2, and
		// studyuids decodes to 1.2.3;1.2.4, where each uid becomes one cGr field.
		Browser browser = new Browser(null, "server", base, "sessionid", "S1", "studydir", study.getPath(),
				"filenames", "IM1%0Asub%2FIM2", "studyuids", "1.2.3%3B1.2.4", "targethub", "HUB1", "context", "C1",
				"uploadurl", base + "/cases/uploadstudy.jsp", "redirecturl", base + "/cases/study.jsp?a=1");
		// StudyUploader needs no click: start alone zips, uploads and redirects with cContext
		// appended.
		start(new StudyUploader(), browser);
		assertEquals(base + "/cases/study.jsp?a=1&cContext=C1", browser.next());
		Matcher upload = lastUpload();
		assertEquals("S1", upload.group(1));
		assertEquals("cTargetHUB=HUB1, cGr=1.2.3, cGr=1.2.4", upload.group(2));
		// DICOMDIR is zipped even though filenames does not list it.
		assertEquals(Arrays.asList("DICOMDIR", "IM1", "sub/IM2"), entries(new File(uploads, upload.group(3))));
	}

	@Test
	void viewerVersionCheckStopsOffWindows() throws Exception {
		// The check runs once without waiting. DebugFrame.append queues its text with invokeLater
		// and onEdt's invokeAndWait runs after it, so a line logged during start is already in the
		// text area.
		start(new GetViewerVersionApplet(), new Browser(null, "server", base, "sessionid", "S1", "ServerVersion", "7.4",
				"ViewerDownloadUrl", base + "/viewer", "PbupgradeMinVersion", "7.3"));
		assertTrue(onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing()) {
					return false;
				}
			}
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof DebugFrame && ((DebugFrame) frame).m_textArea.getText()
						.contains("Your Operating System is not the Microsoft Windows.")) {
					return true;
				}
			}
			return false;
		}));
	}

	@Test
	void pageColorsFromThePageScript() throws Exception {
		// Colours are two R,G,B groups split by |. In badColors the first group has only two
		// numbers, so only fgcolor is kept.
		File page = write(tmp, "page.html", "<html><script type=\"text/javascript\">\n"
				+ "function getAppletColors() { return '255,0,0|0,0,255'; }\n"
				+ "function badColors() { return '255,0|0,0,255'; }\n</script></html>");
		Applet applet = new Applet();
		applet.setStub(new Browser(page.toURI().toURL()));
		Map<String, Color> colors = Helper.getPageColors(applet, null);
		assertEquals(Color.RED, colors.get("bgcolor"));
		assertEquals(Color.BLUE, colors.get("fgcolor"));
		colors = Helper.getPageColors(applet, "badColors");
		assertEquals(Collections.singletonMap("fgcolor", Color.BLUE), colors);
		// A function the page does not define gives null.
		assertNull(Helper.callJSFunc(applet, "missing", null));
	}
}
