import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;

import ep.clients.Helper;

/**
 * The README's library example, run by javaws: keeps a text with the JNLP PersistenceService,
 * reads it back, and converts an image to JPEG.
 * Arguments: text [image file]
 */
public class JnlpExample {
	public static void main(String[] args) throws Exception {
		BasicService basic = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
		// JNLP persistence only takes URLs that lie under the code base.
		URL url = new URL(basic.getCodeBase(), "lastdir");
		Helper.writeTextFileJNLP(url, args[0]);
		System.out.println("read back: " + Helper.readTextFileJNLP(url));
		if (args.length > 1) {
			String extension = Helper.getExtensionFromFileName(args[1]).toUpperCase();
			// The output base is the image path itself, so the JPEG is written beside it as
			// name.ext.JPG.
			System.out.println("written: " + Helper.convertToJpg(args[1], args[1], extension, 85));
		}
		System.exit(0);
	}
}
