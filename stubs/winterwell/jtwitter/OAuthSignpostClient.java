// Stand-in for JTwitter's winterwell.jtwitter.OAuthSignpostClient, the Twitter sign-in service (not
// served by any registry here, and no Twitter on this machine). Written from util/TwitterHelper's PIN
// flow: authorizeUrl() gives a local page asking for any PIN, and getAccessToken() hands back a token
// pair made from the PIN given to setAuthorizationCode(). No network and no real keys.
package winterwell.jtwitter;

import java.net.URI;
import java.net.URISyntaxException;

public class OAuthSignpostClient {

	private final String consumerKey;
	private String pin;

	public OAuthSignpostClient(String consumerKey, String consumerSecret, String callback) {
		// The secret and callback are ignored here; the real client signs requests with the
		// secret.
		this.consumerKey = consumerKey;
	}

	public URI authorizeUrl() {
		try {
			return new URI("data", "text/html,<h3>Twitter sign-in stand-in</h3><p>App key " + consumerKey
					+ "</p><p>Press Ok and enter any PIN, e.g. 1234.</p>", null);
		} catch (URISyntaxException e) {
			throw new TwitterException(e.getMessage());
		}
	}

	public void setAuthorizationCode(String pin) {
		this.pin = pin;
	}

	/** [0] the access token, [1] its secret. */
	public String[] getAccessToken() {
		if (pin == null || pin.isEmpty()) {
			throw new TwitterException("No PIN given");
		}
		return new String[] { "token-" + pin, "secret-" + pin };
	}
}
