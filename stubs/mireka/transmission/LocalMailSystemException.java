// Stand-in for mireka's mireka.transmission.LocalMailSystemException (not served by any registry here).
// Written from SocketCommander.importMail, which declares it: a failure of the local mail store.
package mireka.transmission;

public class LocalMailSystemException extends Exception {

	public LocalMailSystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
