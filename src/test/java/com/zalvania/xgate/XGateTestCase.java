package com.zalvania.xgate;

import com.zalvania.xgate.data.UserAccount;

import java.io.File;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: the application is created from the manifest by Robolectric, and the
 * files that Config keeps under /data/data/<package>/ are removed after each test (the folders
 * stay, since Config makes them only once per process).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class XGateTestCase {
	protected static final String USER = "alice";
	protected static final String PASSWORD = "secret";

	/** Stores a configured account, as the account screen would. */
	protected UserAccount configureAccount() {
		UserAccount account = new UserAccount();
		account.setName("Alice");
		account.setUsername(USER);
		account.setPassword(PASSWORD);
		account.save();
		// A fresh instance is read back from storage, so callers see what was saved rather than
		// the object they filled.
		return new UserAccount();
	}

	@After
	public void removeAppFiles() {
		// Static fields outlive a test in this process, so they are put back to their start values
		// for the next one.
		XGateApplication.APP_TYPE = XGateApplication.XGateAppType.XGATE;
		XGateApplication.SHOWED_SPLASH = false;
		XGateApplication.firewallIsSet = false;
		deleteFiles(new File("/data/data/" + XGateApplication.CONTEXT.getPackageName()));
	}

	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null when the folder does not exist, e.g. nothing has been written
		// yet.
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) deleteFiles(f);
			else f.delete();
		}
	}
}
