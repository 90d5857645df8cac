/*
 * Fetches XML from the weather server and turns it into Meteo or MeteoLocation. Each public query
 * builds a method string, ask sends it to the configured address and returns the parsed Document,
 * and toMeteo or getCity copies elements into the result maps. On the way, attributes replaces a
 * symbol code with its drawable id. Network, HTTP, parse and server-reported errors all surface as
 * IOException.
 */
package com.calterel.android.meteoneve.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calterel.android.meteoneve.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Asks the weather server (address from the "server_url" setting) and builds Meteo or MeteoLocation
 * from its XML answer. IOException when the server can't be reached or answers an error.
 */
public class MeteoData {

	/** Setting that overrides the server address in R.string.server_url. */
	public static final String SERVER_URL_KEY = "server_url";

	public static String getServerUrl(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(SERVER_URL_KEY,
				ctx.getString(R.string.server_url));
	}

	/**
	 * Drawable id of a symbol code: w{code}_big. Codes above 100 are night codes; one with no art
	 * of its own takes the day symbol's.
	 */
	public static int getSymbolDrawable(Context ctx, String code) {
		// getIdentifier returns 0 when no drawable has that name.
		int res = ctx.getResources().getIdentifier("w" + code + "_big", "drawable", ctx.getPackageName());
		// parseInt runs before the lookup result is checked, so a code that is not a decimal
		// integer throws NumberFormatException even when its drawable exists.
		int id = Integer.parseInt(code);
		// Example: "111" has no w111_big, so the lookup retries with "11" and returns w11_big,
		// while "101" has its own art and returns at once.
		if (res == 0 && id > 100) return getSymbolDrawable(ctx, String.valueOf(id - 100));
		return res;
	}

	public Meteo getSituazione(int placeid, boolean refresh, Context ctx, int type) throws IOException {
		return toMeteo(ask(ctx, "getSituazione&id=" + placeid + "&type=" + type), ctx);
	}

	public Meteo getBollettini(boolean refresh, Context ctx) throws IOException {
		return toMeteo(ask(ctx, "getBollettini"), ctx);
	}

	public Meteo getMeteoReports(int placeid, boolean refresh, Context ctx) throws IOException {
		return toMeteo(ask(ctx, "getReports&id=" + placeid), ctx);
	}

	public Meteo getWebcams(int placeid, Context ctx) throws IOException {
		return toMeteo(ask(ctx, "getWebcams&id=" + placeid), ctx);
	}

	public MeteoLocation getCity(double lat, double lon, Context ctx) throws IOException {
		MeteoLocation loc = new MeteoLocation();
		NodeList nodes = ask(ctx, "getCity&lat=" + lat + "&lon=" + lon).getElementsByTagName("location");
		for (int i = 0; i < nodes.getLength(); i++) loc.locations.add(attributes(nodes.item(i), ctx));
		return loc;
	}

	private Document ask(Context ctx, String query) throws IOException {
		// The query is appended as is: "getSituazione&id=101&type=4" becomes the method parameter
		// followed by the other two.
		HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl(ctx) + "?method=" + query).openConnection();
		// Connecting may take up to 10 s and reading up to 20 s; a timeout surfaces as an
		// IOException.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();
			NodeList error = doc.getElementsByTagName("errore");
			// An "errore" element anywhere in the answer becomes an IOException carrying its text,
			// even when the status is 200.
			if (error.getLength() > 0) throw new IOException(error.item(0).getTextContent());
			return doc;
		} catch (IOException e) {
			// Rethrown unchanged so that the general catch below doesn't rewrap it; only parser
			// and other failures become "Risposta non valida" IOExceptions.
			throw e;
		} catch (Exception e) {
			throw new IOException("Risposta non valida: " + e.getMessage());
		} finally {
			// Runs on success and after every exception.
			conn.disconnect();
		}
	}

	private Meteo toMeteo(Document doc, Context ctx) {
		Meteo meteo = new Meteo();
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Only direct children of the root are read; text and comment nodes between them are
			// skipped, and unknown tags are ignored.
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element) nodes.item(i);
			String tag = e.getTagName();
			// Repeated localita or neve elements merge, and a later attribute overwrites an
			// earlier one with the same name.
			if (tag.equals("localita")) meteo.localita.putAll(attributes(e, ctx));
			else if (tag.equals("neve")) meteo.neve.putAll(attributes(e, ctx));
			else if (tag.equals("situazione")) {
				meteo.situazione.putAll(attributes(e, ctx));
				// getAttribute gives an empty string when the attribute is absent.
				meteo.descrizione = e.getAttribute("descrizione");
				meteo.lastUpdate = e.getAttribute("lastupdate");
			} else if (tag.equals("adv") && e.hasAttribute("advrefresh"))
				meteo.adv.put("advrefresh", Integer.valueOf(e.getAttribute("advrefresh")));
			else if (tag.equals("giorno")) {
				List<Map<String, String>> slots = new ArrayList<Map<String, String>>();
				// getElementsByTagName finds "ora" at any depth below the day, in document order.
				NodeList ore = e.getElementsByTagName("ora");
				for (int k = 0; k < ore.getLength(); k++) slots.add(attributes(ore.item(k), ctx));
				// Days are appended in document order, so forecast index 0 is the first giorno
				// element.
				meteo.forecast.add(slots);
			} else if (tag.equals("descrizione"))
				meteo.descrizioniSimboli.add(new Descrizioni(e.getAttribute("id"), e.getAttribute("testo")));
			else if (tag.equals("bollettino")) meteo.bollettini.add(attributes(e, ctx));
			else if (tag.equals("report")) meteo.reports.add(attributes(e, ctx));
			else if (tag.equals("webcam")) meteo.webcams.add(attributes(e, ctx));
		}
		return meteo;
	}

	/** An element's attributes; a symbol code becomes its drawable id, the code stays as simboloint. */
	private HashMap<String, String> attributes(Node node, Context ctx) {
		HashMap<String, String> map = new HashMap<String, String>();
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		if (map.containsKey("simbolo")) {
			// The code is copied before it is overwritten: simbolo "3" leaves simboloint "3" and
			// sets simbolo to the decimal id of w3_big.
			map.put("simboloint", map.get("simbolo"));
			map.put("simbolo", String.valueOf(getSymbolDrawable(ctx, map.get("simbolo"))));
		}
		return map;
	}
}
