/*
 * STAND-IN for the app's weather server (android-app.php), which can't be had. Not the real
 * service: a small JDK-only HTTP server that reads places and their weather from a data file
 * (sample: stubs/meteo-sample.txt) and answers each "method" in plain XML, computing the
 * temperatures in F and the wind in knots itself. Posted reports are kept in memory; webcam
 * images are the placeholder files in stubs/webcams.
 *
 * Run: java stubs.WeatherServer [port] [data file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses the pipe-separated data file once, in the constructor, into in-memory maps keyed by place
 * id; an F line can name several ids and a day index, and missing earlier days are padded with
 * empty lists, while a line of any unknown kind aborts loading with an IOException. start must run
 * before url, stop or any request, since it is what creates the HTTP server. answer merges query
 * and body parameters, with body values winning on a duplicate key, and dispatches on the method
 * parameter. Any RuntimeException (unknown place or method, a missing or unparsable number)
 * becomes a 404 carrying an errore element. Posted reports and their listing both lock the reports
 * map, and city returns the nearest place within 50 km by great-circle distance, with a tie going
 * to the place read later.
 */
public class WeatherServer {

	/** Places farther than this from a position are not "near" it. */
	private static final double MAX_KM = 50;

	private final Map<String, String[]> places = new LinkedHashMap<>();
	private final Map<String, List<List<String[]>>> forecast = new HashMap<>();
	private final Map<String, String> descriptions = new LinkedHashMap<>();
	private final Map<String, List<String[]>> webcams = new HashMap<>();
	private final Map<String, List<String[]>> reports = new HashMap<>();
	private final Path webcamDir;
	private HttpServer http;

	public WeatherServer(Path data, Path webcamDir) throws IOException {
		this.webcamDir = webcamDir;
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "P": places.put(f[1], f); break;
			case "D": descriptions.put(f[1], f[2]); break;
			case "W": webcams.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f); break;
			case "R": reports.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[] { f[2], f[3], f[4], f[5] }); break;
			case "F":
				for (String lid : f[1].split(",")) {
					List<List<String[]>> days = forecast.computeIfAbsent(lid, k -> new ArrayList<>());
					int day = Integer.parseInt(f[2]);
					while (days.size() <= day) days.add(new ArrayList<>());
					days.get(day).add(f);
				}
				break;
			default: throw new IOException("Riga sconosciuta: " + line);
			}
		}
	}

	/** Starts on 127.0.0.1; port 0 takes a free one. */
	public WeatherServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/android-app.php", this::answer);
		http.createContext("/webcam/", this::image);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	/** The address the app's server_url setting points at. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/android-app.php";
	}

	private void answer(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String method = p.getOrDefault("method", "");
		String body;
		int status = 200;
		String type = "text/xml; charset=utf-8";
		try {
			switch (method) {
			case "getSituazione": body = situazione(place(p.get("id"))); break;
			case "getCity": body = city(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon"))); break;
			case "getBollettini": body = bollettini(); break;
			case "getReports": body = reports(place(p.get("id"))); break;
			case "getWebcams": body = webcams(place(p.get("id"))); break;
			case "sendSegnalazione":
				body = send(p);
				type = "text/plain; charset=utf-8";
				break;
			default: throw new IllegalArgumentException("Metodo sconosciuto: " + method);
			}
		} catch (RuntimeException e) {
			status = 404;
			body = "<meteo><errore>" + esc(String.valueOf(e.getMessage())) + "</errore></meteo>";
		}
		System.out.println("[server] " + method + " " + p + " -> " + status);
		reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange ex) throws IOException {
		Path file = webcamDir.resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
		if (Files.isRegularFile(file)) reply(ex, 200, "image/png", Files.readAllBytes(file));
		else reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String[] place(String id) {
		String[] place = places.get(id);
		if (place == null) throw new IllegalArgumentException("Localita' sconosciuta: " + id);
		return place;
	}

	// P|lid|nome|altitude|pid|hasWebcam|lat|lon|neveAlSuolo|qualita|impianti_aperti|impianti_tot|update|km_aperti|km_tot
	private static String localita(String[] p) {
		return "<localita lid=\"" + p[1] + "\" nome=\"" + esc(p[2]) + "\" altitude=\"" + p[3] + "\" pid=\"" + p[4]
				+ "\" hasWebcam=\"" + p[5] + "\"/>";
	}

	private String situazione(String[] p) {
		List<List<String[]>> days = forecast.getOrDefault(p[1], List.of());
		StringBuilder sb = new StringBuilder("<meteo>").append(localita(p));
		if (!days.isEmpty() && !days.get(0).isEmpty()) {
			String[] now = days.get(0).get(0);
			sb.append("<situazione simbolo=\"").append(now[4]).append("\" temperatura=\"").append(celsius(now[5]))
					.append("\" temperaturaF=\"").append(fahrenheit(now[5])).append("\" descrizione=\"")
					.append(esc(description(now[4]))).append("\" lastupdate=\"")
					.append(new SimpleDateFormat("HH:mm").format(new Date())).append("\"/>");
		}
		sb.append("<neve neveAlSuolo=\"").append(esc(p[8])).append("\" qualita=\"").append(esc(p[9]))
				.append("\" impianti_aperti=\"").append(p[10]).append("\" impianti_tot=\"").append(p[11])
				.append("\" update=\"").append(esc(p[12])).append("\" km_aperti=\"").append(p[13])
				.append("\" km_tot=\"").append(p[14]).append("\"/>");
		sb.append("<adv advrefresh=\"20\"/>");
		for (int d = 0; d < days.size(); d++) {
			sb.append("<giorno>");
			for (String[] s : days.get(d)) sb.append(slot(d, s));
			sb.append("</giorno>");
		}
		for (Map.Entry<String, String> e : descriptions.entrySet())
			sb.append("<descrizione id=\"").append(esc(e.getKey())).append("\" testo=\"").append(esc(e.getValue())).append("\"/>");
		return sb.append("</meteo>").toString();
	}

	// F|lids|day|ora|simbolo|tempC|windKmh|visibilita|precipitazioni|umidita|indiceuv|quotazero|indicecalore|windchillC|pressione|quotaneve|flag
	private static String slot(int day, String[] s) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, day);
		StringBuilder sb = new StringBuilder("<ora giorno=\"").append(new SimpleDateFormat("dd/MM/yyyy").format(c.getTime()))
				.append("\" ora=\"").append(s[3]).append("\" simbolo=\"").append(s[4])
				.append("\" temperatura=\"").append(celsius(s[5])).append("\" temperaturaF=\"").append(fahrenheit(s[5]))
				.append("\" wind=\"").append(s[6]).append(" km/h\" windKN=\"").append(Math.round(Double.parseDouble(s[6]) / 1.852))
				.append(" kn\" visibilita=\"").append(esc(s[7])).append("\" precipitazioni=\"").append(esc(s[8]))
				.append("\" umidita=\"").append(esc(s[9])).append("\" indiceuv=\"").append(esc(s[10]))
				.append("\" quotazero=\"").append(esc(s[11])).append("\"");
		if (!s[12].isEmpty()) sb.append(" indicecalore=\"").append(celsius(s[12])).append("\"");
		sb.append(" windchill=\"").append(celsius(s[13])).append("\" windchillF=\"").append(fahrenheit(s[13]))
				.append("\" pressione=\"").append(esc(s[14])).append("\" quotaneve=\"").append(esc(s[15]))
				.append("\" flag=\"").append(esc(s[16])).append("\"/>");
		return sb.toString();
	}

	private String city(double lat, double lon) {
		String best = null;
		double bestKm = MAX_KM;
		for (String[] p : places.values()) {
			double km = km(lat, lon, Double.parseDouble(p[6]), Double.parseDouble(p[7]));
			if (km <= bestKm) {
				bestKm = km;
				best = p[1];
			}
		}
		return "<meteo>" + (best == null ? "" : "<location id=\"" + best + "\" type=\"4\"/>") + "</meteo>";
	}

	/** Every snow place: lifts open when any is, today's first symbol, and today's max and min. */
	private String bollettini() {
		StringBuilder sb = new StringBuilder("<meteo>");
		for (String[] p : places.values()) {
			List<List<String[]>> days = forecast.getOrDefault(p[1], List.of());
			List<String[]> today = days.isEmpty() ? List.of() : days.get(0);
			int max = Integer.MIN_VALUE, min = Integer.MAX_VALUE;
			for (String[] s : today) {
				max = Math.max(max, Integer.parseInt(s[5]));
				min = Math.min(min, Integer.parseInt(s[5]));
			}
			sb.append("<bollettino nome=\"").append(esc(p[2])).append("\" lid=\"").append(p[1])
					.append("\" impianti_status=\"").append(p[10].isEmpty() || p[10].equals("0") ? "0" : "1")
					.append("\" accumulo=\"").append(esc(p[8])).append("\" update=\"").append(esc(p[12]))
					.append("\" simbolo=\"").append(today.isEmpty() ? "1" : today.get(0)[4])
					.append("\" max=\"").append(today.isEmpty() ? "" : celsius(String.valueOf(max)))
					.append("\" min=\"").append(today.isEmpty() ? "" : celsius(String.valueOf(min))).append("\"/>");
		}
		return sb.append("</meteo>").toString();
	}

	private String reports(String[] p) {
		StringBuilder sb = new StringBuilder("<meteo>").append(localita(p));
		synchronized (reports) {
			for (String[] r : reports.getOrDefault(p[1], List.of()))
				sb.append("<report ora=\"").append(esc(r[0])).append("\" reporter=\"").append(esc(r[1]))
						.append("\" temperatura=\"").append(celsius(r[2])).append("\" simbolo=\"").append(r[3]).append("\"/>");
		}
		return sb.append("</meteo>").toString();
	}

	private String webcams(String[] p) {
		String base = url().replace("/android-app.php", "/webcam/");
		StringBuilder sb = new StringBuilder("<meteo>").append(localita(p));
		for (String[] w : webcams.getOrDefault(p[1], List.of()))
			sb.append("<webcam url=\"").append(base).append(esc(w[2])).append("\" nome=\"").append(esc(w[3]))
					.append("\" descrizione=\"").append(esc(w[4])).append("\"/>");
		return sb.append("</meteo>").toString();
	}

	/** A posted report, stored under its lid; the answer is the text the app shows. */
	private String send(Map<String, String> p) {
		String lid = p.getOrDefault("lid", "0");
		String nome = p.getOrDefault("nome", "");
		if (!places.containsKey(lid)) return "Localita' non riconosciuta, segnalazione non salvata";
		if (nome.isEmpty() || p.getOrDefault("email", "").isEmpty()) return "Nome ed email sono obbligatori";
		String temp = p.getOrDefault("temperatura", "").trim();
		synchronized (reports) {
			reports.computeIfAbsent(lid, k -> new ArrayList<>()).add(new String[] {
					new SimpleDateFormat("HH:mm").format(new Date()), nome, temp,
					p.getOrDefault("simbolo", "1") });
		}
		return "Grazie " + nome + ", segnalazione ricevuta per " + places.get(lid)[2];
	}

	private String description(String code) {
		int id = Integer.parseInt(code);
		return descriptions.getOrDefault(String.valueOf(id > 100 ? id - 100 : id), "");
	}

	private static String celsius(String c) {
		return c.isEmpty() ? "" : c + "°C";
	}

	private static String fahrenheit(String c) {
		return c.isEmpty() ? "" : Math.round(Double.parseDouble(c) * 9 / 5 + 32) + "°F";
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/meteo-sample.txt");
		WeatherServer server = new WeatherServer(data, data.resolveSibling("webcams")).start(port);
		System.out.println("Server meteo su " + server.url());
	}
}
