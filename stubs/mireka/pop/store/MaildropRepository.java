// Stand-in for mireka's mireka.pop.store.MaildropRepository (not served by any registry here).
// Written from SocketCommander.importMail: the maildrops live on disk, one directory per user under
// the repository directory, so every new repository over the same directory sees the same mail.
package mireka.pop.store;

import java.io.File;

public class MaildropRepository {

	private File dir;

	public void setDir(File dir) {
		this.dir = dir;
	}

	/** The maildrop of the named user; its directory is made on first use. */
	public Maildrop borrowMaildrop(String name) {
		return new Maildrop(new File(dir, name));
	}

	public void releaseMaildrop(Maildrop maildrop) {
		// Nothing is held: committed messages are already in place and appenders clean up after themselves.
	}
}
