/*
 * Part of the phone stand-in (see Phone): the Facebook SDK asks every connection for chunked
 * streaming, which Android's HttpURLConnection allows for a GET and the host JVM's refuses; on this
 * host the SDK's requests get a plain connection. Registered for every run in robolectric.properties.
 */
package stubhost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(className = "com.facebook.Request")
public class FacebookConnection {
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		return (HttpURLConnection) url.openConnection();
	}
}
