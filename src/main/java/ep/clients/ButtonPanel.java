package ep.clients;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Centres one button; the caller sets the button's CENTER_ALIGNMENT.
 */
public class ButtonPanel extends JPanel {
	private static final long serialVersionUID = -1811390297418733012L;

	public ButtonPanel(JButton button) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// Glue above and below keeps the button vertically centred at its preferred height.
		add(Box.createVerticalGlue());
		add(button);
		add(Box.createVerticalGlue());
	}
}
