// Stand-in for mireka's mireka.pop.store.MaildropAppender (not served by any registry here).
// Written from SocketCommander.importMail: the message bytes go unchanged into a temporary file, which
// commit() renames to a listed <time>-<n>.eml (so a message appears whole or not at all) and rollback()
// deletes.
package mireka.pop.store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mireka.transmission.LocalMailSystemException;

public class MaildropAppender {

	private static long lastStamp;

	private final File tmp;
	private OutputStream out;

	MaildropAppender(File tmp) {
		this.tmp = tmp;
	}

	public OutputStream getOutputStream() throws LocalMailSystemException {
		try {
			if (out == null) {
				out = new FileOutputStream(tmp);
			}
			return out;
		} catch (IOException e) {
			throw new LocalMailSystemException("Cannot write " + tmp, e);
		}
	}

	public void commit() throws LocalMailSystemException {
		try {
			getOutputStream().close();
			// The time prefix keeps the messages in arrival order; the temp name keeps the id unique.
			String id = String.format("%013d-%s", nextStamp(), tmp.getName().replace(".tmp", ""));
			if (!tmp.renameTo(new File(tmp.getParentFile(), id + Maildrop.SUFFIX))) {
				throw new IOException("Cannot rename " + tmp);
			}
		} catch (IOException e) {
			rollback();
			throw new LocalMailSystemException("Cannot commit " + tmp, e);
		}
	}

	private static synchronized long nextStamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return lastStamp;
	}

	public void rollback() {
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			// The file is deleted anyway.
		}
		tmp.delete();
	}
}
