/*
 * Stand-in for the browser with the Java Plug-in, which is gone: opens an HTML page, runs its
 * first <applet> with its <param>s in a frame of the applet's size, and prints every document the
 * applet sends the browser to as "showDocument: <url>".
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost implements AppletStub, AppletContext {
	private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	URL m_page;
	Map<String, String> m_params = new HashMap<String, String>();
	Map<String, InputStream> m_streams = new HashMap<String, InputStream>();
	Applet m_applet;
	boolean m_active = false;

	/**
	 * Parameter names are matched ignoring case, as browsers do.
	 */
	public AppletHost(URL page, Map<String, String> params) {
		m_page = page;
		for (Map.Entry<String, String> param : params.entrySet()) {
			m_params.put(param.getKey().toLowerCase(), param.getValue());
		}
	}

	/**
	 * Usage: AppletHost page.html (a path or a URL).
	 */
	public static void main(String[] args) throws Exception {
		URL page = new File(args[0]).exists() ? new File(args[0]).toURI().toURL() : new URL(args[0]);
		InputStream in = page.openStream();
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		Matcher tag = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", FLAGS).matcher(html);
		if (!tag.find()) {
			throw new IllegalArgumentException("no <applet> in " + page);
		}
		Map<String, String> params = new HashMap<String, String>();
		Matcher param = Pattern.compile("<param\\b([^>]*)>", FLAGS).matcher(tag.group(2));
		while (param.find()) {
			params.put(attribute(param.group(1), "name"), attribute(param.group(1), "value"));
		}
		String code = attribute(tag.group(1), "code").replaceFirst("\\.class$", "");
		final AppletHost host = new AppletHost(page, params);
		final Applet applet = (Applet) Class.forName(code).newInstance();
		applet.setStub(host);
		host.m_applet = applet;
		applet.setPreferredSize(new Dimension(Integer.parseInt(attribute(tag.group(1), "width")),
				Integer.parseInt(attribute(tag.group(1), "height"))));
		final JFrame frame = new JFrame(code);
		final CountDownLatch closed = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(() -> {
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					closed.countDown();
				}
			});
			frame.add(applet);
			frame.pack();
			frame.setVisible(true);
		});
		// the plug-in called these from its own thread, never the event thread
		applet.init();
		host.m_active = true;
		applet.start();
		SwingUtilities.invokeAndWait(frame::validate);
		closed.await();
		host.m_active = false;
		applet.stop();
		applet.destroy();
		System.exit(0);
	}

	static String attribute(String attributes, String name) {
		Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", FLAGS)
				.matcher(attributes);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
	}

	public boolean isActive() {
		return m_active;
	}

	public URL getDocumentBase() {
		return m_page;
	}

	/**
	 * Always the page's own folder here; the plug-in used the applet tag's codebase attribute when
	 * there was one.
	 */
	public URL getCodeBase() {
		try {
			return new URL(m_page, ".");
		} catch (MalformedURLException e) {
			return m_page;
		}
	}

	public String getParameter(String name) {
		return m_params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	/**
	 * Ignores the request, where a browser resizes the applet's area.
	 */
	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	/**
	 * Returns null for every name, while a browser finds applets on the same page by name.
	 */
	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(m_applet));
	}

	/**
	 * Prints the URL instead of loading it as a browser does; the two-argument form below also
	 * ignores the target frame.
	 */
	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) throws IOException {
		m_streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return m_streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return m_streams.keySet().iterator();
	}
}
