/*
 * Stand-in for the browser's netscape.javascript.JSException (gone from every JDK here): a call
 * into the page's script failed.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JSException(String message) {
		super(message);
	}
}
