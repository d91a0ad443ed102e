package android.zalriria;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * Turns the shared client, which registers only http, into one that also runs https requests.
 * The new client keeps the shared client's parameters; the caller keeps passing the shared
 * HTTP context, so both share the cookies. One https client is kept per shared client.
 */
public class SSLClient {

	private static HttpClient sSource = null;
	private static HttpClient sConverted = null;

	public HttpClient convert(HttpClient client) {
		synchronized (SSLClient.class) {
			if (sSource != client || sConverted == null) {
				ClientConnectionManager manager = client.getConnectionManager();
				SchemeRegistry registry = new SchemeRegistry();
				for (String name : manager.getSchemeRegistry().getSchemeNames()) {
					registry.register(manager.getSchemeRegistry().getScheme(name));
				}
				registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

				sConverted = new DefaultHttpClient(new ThreadSafeClientConnManager(client.getParams(), registry), client.getParams());
				sSource = client;
			}
			return sConverted;
		}
	}
}
