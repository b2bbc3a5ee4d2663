package networking;

/**
 * A GetMethod that asks again every two seconds until the server replies, so its callback always
 * gets a reply body, never null.
 */
public class GuaranteedGetMethod extends GetMethod {

	public GuaranteedGetMethod(NetworkCallback cb) {
		super(cb, true);
	}

	@Override
	String request(String url, String action, String data) {
		String body;
		while ((body = super.request(url, action, data)) == null)
			try {
				sleep(2000);
			} catch (InterruptedException e) {
			}
		return body;
	}
}
