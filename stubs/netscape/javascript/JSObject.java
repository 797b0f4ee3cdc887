/*
 * Stand-in for the browser's script side, netscape.javascript.JSObject (JSObject.getWindow(Applet)
 * is gone from every JDK here): the <script> blocks of the applet's page, run with Rhino.
 */
package netscape.javascript;

import java.applet.Applet;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class JSObject {
	private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private Scriptable m_scope;

	private JSObject(Scriptable scope) {
		m_scope = scope;
	}

	/**
	 * Reads the page at the applet's document base and evaluates its scripts.
	 */
	public static JSObject getWindow(Applet applet) {
		String page;
		try {
			InputStream in = applet.getDocumentBase().openStream();
			page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
		} catch (Exception e) {
			throw new JSException("cannot read the page: " + e);
		}
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			Matcher m = SCRIPT.matcher(page);
			while (m.find()) {
				cx.evaluateString(scope, m.group(1), "page", 1, null);
			}
			return new JSObject(scope);
		} catch (RhinoException e) {
			throw new JSException(e.getMessage());
		} finally {
			Context.exit();
		}
	}

	/**
	 * Runs a function of the page's scripts; a JavaScript string comes back as a String.
	 */
	public Object call(String name, Object[] args) {
		Object f = ScriptableObject.getProperty(m_scope, name);
		if (!(f instanceof Function)) {
			throw new JSException("no such function: " + name);
		}
		Context cx = Context.enter();
		try {
			Object result = ((Function) f).call(cx, m_scope, m_scope, args == null ? new Object[0] : args);
			if (result instanceof Undefined) {
				return null;
			}
			if (result instanceof CharSequence) {
				return result.toString();
			}
			return Context.jsToJava(result, Object.class);
		} catch (RhinoException e) {
			throw new JSException(e.getMessage());
		} finally {
			Context.exit();
		}
	}
}
