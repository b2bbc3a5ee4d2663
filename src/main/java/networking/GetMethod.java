package networking;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one request to the API on its own thread, as GET url?action=ACTION&data=BASE64, and hands
 * the reply body to the callback's updateText on the main thread. A failed request, a null url
 * included, hands over null. A null callback stands for NetworkAPI.api.
 */
public class GetMethod extends Thread {
	NetworkCallback cb;
	String[] params;

	public GetMethod(NetworkCallback cb, boolean b) {
		this.cb = cb;
	}

	public void execute(String... params) {
		this.params = params;
		start();
	}

	@Override
	public void run() {
		final String body = request(params[0], params[1], params[2]);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				(cb != null ? cb : NetworkAPI.api).updateText(body, params[1]);
			}
		});
	}

	String request(String url, String action, String data) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url + "?action=" + URLEncoder.encode(action, "UTF-8")
					+ "&data=" + URLEncoder.encode(data, "UTF-8")).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
