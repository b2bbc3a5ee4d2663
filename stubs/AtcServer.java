/*
 * STAND-IN for the ATC server, the online game server that the app asks for its API address and
 * versions (getAPI, version), polls with its position and radio transmissions (planeData) and files
 * flight plans with (flightdatabase). It is not that server: a small HTTP server on loopback that
 * builds each reply from what the request carries, in the form the app reads.
 *
 * Start: java stubs/AtcServer.java PORT   (tests: AtcServer.start(0) picks a free port)
 * Point the app at it: NetworkProperties.api = NetworkProperties.api_fallback = the printed URL.
 * Requests (networking.GetMethod): GET URL?action=ACTION&data=BASE64(JSON)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class AtcServer {
	static final AtomicLong lastTimestamp = new AtomicLong();

	public static void main(String[] args) throws IOException {
		System.out.println("ATC server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
	}

	/** Starts the server on 127.0.0.1 (port 0: a free one) and returns its API URL. */
	public static String start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", AtcServer::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	static void handle(HttpExchange x) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = x.getRequestURI().getRawQuery();
		if (query != null)
			for (String p : query.split("&"))
				if (p.indexOf('=') > 0)
					q.put(URLDecoder.decode(p.substring(0, p.indexOf('=')), UTF_8), URLDecoder.decode(p.substring(p.indexOf('=') + 1), UTF_8));
		int code = 200;
		String body;
		try {
			Object data = new Json(new String(Base64.getMimeDecoder().decode(q.get("data")), UTF_8)).value();
			String self = "http://" + x.getRequestHeaders().getFirst("Host") + x.getRequestURI().getPath();
			body = json(reply(q.get("action"), (Map<String, Object>) data, self, ZonedDateTime.now(ZoneOffset.UTC)));
		} catch (Exception e) {
			code = 400;
			body = json(map("result", "error", "error", String.valueOf(e)));
		}
		byte[] b = body.getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	static Object reply(String action, Map<String, Object> data, String self, ZonedDateTime now) {
		if ("getAPI".equals(action))
			return map("active", data.containsKey("appversion"), "url", self,
					"versions", map("apiver", "0.8.7", "platformver", "AtcServer stand-in", "vfr", "1.0", "ifr", "1.0", "gs", "1.0"),
					"h", now.getHour(), "mn", now.getMinute());
		if ("version".equals(action))
			return map("result", "success", "apiver", "0.8.7", "platformver", "AtcServer stand-in", "vfr", "1.0", "ifr", "1.0");
		if ("planeData".equals(action))
			return planeData(data, now);
		if ("flightdatabase".equals(action) && "fileFlightPlan".equals(data.get("action")))
			return filedFlightPlan((Map<String, Object>) data.get("data"), now);
		throw new IllegalArgumentException("unknown action " + action);
	}

	/** Messages first (their ids rise from "seen"), then stations, acknowledgement, carrier and traffic. */
	static Object planeData(Map<String, Object> p, ZonedDateTime now) {
		double lat = num(p.get("latitude")), lon = num(p.get("longitude"));
		String com1 = String.valueOf(p.get("com1"));
		Map<String, Object> info = stations(lat, lon);
		List<Object> out = new ArrayList<>();
		long id = p.containsKey("seen") ? (long) num(p.get("seen")) : 0, highest = -1;
		for (Object o : p.containsKey("msg") ? (List<Object>) p.get("msg") : List.of()) {
			Map<String, Object> m = (Map<String, Object>) o;
			highest = Math.max(highest, (long) num(m.get("id")));
			out.add(map("id", id++, "m", m.get("msg"), "i", "0000"));
			String station = stationOn(info, m.containsKey("freq") ? m.get("freq") : com1);
			if (station != null)
				out.add(map("id", id++, "m", p.get("uid") + ", " + station + ", roger", "i", station, "r", 10));
		}
		info.put("navaids", List.of(map("ll", (Math.floor(lon) + 0.5) + "\t" + (Math.floor(lat) + 0.5))));
		out.add(map("info", info, "h", now.getHour(), "mn", now.getMinute()));
		// The app sends again every queued message whose id is at least "sent".
		if (highest >= 0)
			out.add(map("sent", highest + 1));
		out.add(map("hasFreq", stationOn(info, com1) != null, "forFreq", com1));
		for (int n = 0; n < 2; n++) {
			// Two planes circle the position clockwise, one lap in two minutes, half a lap apart.
			double a = (System.currentTimeMillis() / 120000.0 + n * 0.5) * 2 * Math.PI, r = 0.05 * (n + 1);
			out.add(map("flight", map("squawk", "" + (4001 + n), "cs", n == 0 ? "STB101" : "STC202", "af", n == 0 ? "B738" : "C172",
					"lat", lat + r * Math.cos(a), "lon", lon + r * Math.sin(a) / Math.cos(Math.toRadians(lat)),
					"alt", n == 0 ? 3000 : 1500, "h", Math.floorMod(Math.round(Math.toDegrees(a)) + 90, 360))));
		}
		return map("result", "success", "timestamp", lastTimestamp.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis())), "data", out);
	}

	/** Four stations named after the 1-degree cell of the position, on frequencies (MHz) that follow from it. */
	static Map<String, Object> stations(double lat, double lon) {
		String cell = String.format("%s%02d%s%03d", lat < 0 ? "S" : "N", (int) Math.abs(lat), lon < 0 ? "W" : "E", (int) Math.abs(lon));
		int k = Math.floorMod((int) Math.floor(lat) * 7 + (int) Math.floor(lon) * 3, 40);
		return map(cell + " Ground", mhz(12160 + 5 * (k % 8)), cell + " Tower", mhz(11800 + 5 * k),
				cell + " Approach", mhz(12400 + 5 * k), cell + " Center", mhz(13200 + 5 * k));
	}

	static String mhz(int hundredths) {
		return String.format("%d.%02d", hundredths / 100, hundredths % 100);
	}

	/** The station on a frequency given in hundredths (11810) or MHz (118.10), or null. */
	static String stationOn(Map<String, Object> stations, Object freq) {
		try {
			double f = num(freq);
			long hundredths = Math.round(f < 1000 ? f * 100 : f);
			for (Map.Entry<String, Object> s : stations.entrySet())
				if (Math.round(num(s.getValue()) * 100) == hundredths)
					return s.getKey();
		} catch (NumberFormatException e) {
		}
		return null;
	}

	/** The same plan, filed now (UTC); a departure time already past today departs tomorrow. */
	static Object filedFlightPlan(Map<String, Object> plan, ZonedDateTime now) {
		now = now.truncatedTo(ChronoUnit.MINUTES);
		String[] t = String.valueOf(((Map<String, Object>) plan.get("planData")).get("departTime")).trim().split(":");
		ZonedDateTime departs = now.withHour(Integer.parseInt(t[0])).withMinute(Integer.parseInt(t[1]));
		if (departs.isBefore(now))
			departs = departs.plusDays(1);
		plan.put("filedAt", now.format(DateTimeFormatter.ofPattern("yyyy/M/d H:mm")));
		plan.put("data", departs.format(DateTimeFormatter.ofPattern("yyyy-MM-dd--HH:mm")));
		plan.put("result", "Filed");
		return map("action", "filedFlightPlan", "plan", plan);
	}

	static double num(Object o) {
		return Double.parseDouble(String.valueOf(o));
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		StringJoiner j;
		if (o instanceof Map) {
			j = new StringJoiner(",", "{", "}");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				j.add(json(e.getKey()) + ":" + json(e.getValue()));
		} else if (o instanceof List) {
			j = new StringJoiner(",", "[", "]");
			for (Object v : (List<?>) o)
				j.add(json(v));
		} else if (o instanceof String) {
			StringBuilder b = new StringBuilder("\"");
			for (char c : ((String) o).toCharArray())
				b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
			return b.append('"').toString();
		} else
			return String.valueOf(o);
		return j.toString();
	}

	/** Reads JSON into maps, lists, strings, numbers (BigDecimal, so they are written back as given), booleans and null. */
	static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == (c == '{' ? '}' : ']'))
					i++;
				else
					do {
						if (c == '{') {
							String k = (String) value();
							skip();
							i++;
							m.put(k, value());
						} else
							l.add(value());
						skip();
					} while (s.charAt(i++) == ',');
				return c == '{' ? m : l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char d = s.charAt(i);
					if (d == '\\') {
						d = s.charAt(++i);
						if (d == 'u') {
							d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if ("bfnrt".indexOf(d) >= 0)
							d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
					}
					b.append(d);
				}
				i++;
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String w = s.substring(start, i);
			return w.equals("true") ? Boolean.TRUE : w.equals("false") ? Boolean.FALSE : w.equals("null") ? null : new BigDecimal(w);
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}
	}
}
