package ep.clients;

import javax.swing.SwingWorker;

/**
 * Waits the given time; its DONE state tells the applet to go back to the start card.
 */
public class WaitTask extends SwingWorker<Void, Void> {
	int m_millis;

	public WaitTask(int millis) {
		m_millis = millis;
	}

	@Override
	protected Void doInBackground() throws InterruptedException {
		// cancel(true) interrupts the sleep; the task still ends DONE.
		Thread.sleep(m_millis);
		return null;
	}
}
