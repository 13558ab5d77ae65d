// Stand-in for mireka's mireka.pop.store.Maildrop (not served by any registry here).
// Written from SocketCommander.importMail (allocateAppender) and for the local POP3 server
// (mireka.pop.PopServer): a directory holding one <id>.eml file per message. Messages being written are
// *.tmp files, which are not listed.
package mireka.pop.store;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import mireka.transmission.LocalMailSystemException;

public class Maildrop {

	static final String SUFFIX = ".eml";

	private final File dir;

	Maildrop(File dir) {
		this.dir = dir;
	}

	public MaildropAppender allocateAppender() throws LocalMailSystemException {
		try {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot make " + dir);
			}
			return new MaildropAppender(File.createTempFile("msg", ".tmp", dir));
		} catch (IOException e) {
			throw new LocalMailSystemException("Cannot store mail in " + dir, e);
		}
	}

	/** The committed messages, oldest first. */
	public File[] getMessages() {
		File[] files = dir.listFiles((d, name) -> name.endsWith(SUFFIX));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}
}
