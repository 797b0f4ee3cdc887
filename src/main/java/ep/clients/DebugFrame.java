package ep.clients;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Window holding the applets' log lines. The applets show it only in debug mode; the lines are
 * kept either way.
 */
public class DebugFrame extends JFrame {
	private static final long serialVersionUID = 4043283471232404117L;
	JTextArea m_textArea;

	/**
	 * Starts hidden, because nothing here calls setVisible.
	 */
	public DebugFrame() {
		super("Debug");
		m_textArea = new JTextArea();
		m_textArea.setEditable(false);
		add(new JScrollPane(m_textArea));
		setSize(640, 400);
	}

	/**
	 * Adds one line. Tasks call it from their worker threads, so the text area is changed on the
	 * event dispatch thread.
	 */
	public void append(final String line) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// invokeLater runs in queue order, so lines from one thread keep their order.
				m_textArea.append(line + "\n");
			}
		});
	}
}
