/*
 * Shows one centred message in a label that fills the panel; each setResult call replaces both the
 * text and the icon.
 */
package ep.clients;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows one result message, with an optional icon beside it.
 */
public class ResultPanel extends JPanel {
	private static final long serialVersionUID = 2515474580226734394L;
	JLabel m_label;

	public ResultPanel() {
		super(new BorderLayout());
		m_label = new JLabel("", SwingConstants.CENTER);
		add(m_label, BorderLayout.CENTER);
	}

	public void setResult(String message, Icon icon) {
		m_label.setText(message);
		// A null icon clears any icon left from an earlier result.
		m_label.setIcon(icon);
	}
}
