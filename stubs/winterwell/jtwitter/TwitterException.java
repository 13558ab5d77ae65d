// Stand-in for JTwitter's winterwell.jtwitter.TwitterException (not served by any registry here).
// Written from util/TwitterHelper, which catches it around the sign-in calls.
package winterwell.jtwitter;

public class TwitterException extends RuntimeException {

	public TwitterException(String message) {
		super(message);
	}
}
