/*
 * Stacks a centred caption over a progress bar that paints its value as text. Callers change the
 * caption and the bar's value as a task moves on.
 */
package ep.clients;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A label above a progress bar.
 */
public class ProgressPanel extends JPanel {
	private static final long serialVersionUID = -3196536155464470458L;
	JLabel m_label;
	JProgressBar m_progressBar;

	public ProgressPanel(String label, int min, int max) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		m_label = new JLabel(label);
		m_label.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Callers choose the range; JProgressBar's model clamps any later setProgress value into
		// min..max.
		m_progressBar = new JProgressBar(min, max);
		m_progressBar.setStringPainted(true);
		add(m_label);
		add(m_progressBar);
	}

	public void setLabel(String label) {
		m_label.setText(label);
	}

	public void setProgress(int progress) {
		m_progressBar.setValue(progress);
	}
}
