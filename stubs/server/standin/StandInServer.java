/*
 * Stand-in server: the services the app calls can't be had here, so this one small program does
 * their work for real. The app reaches it through the JVM's standard HTTP proxy setting
 * (http.proxyHost / http.proxyPort): it receives the proxied requests with their absolute URIs and
 * answers by host and path, in the reply format of the app's parser for each call. Its catalogue
 * is a folder with one plain file per store (music.txt, apps.txt, games.txt: one item a line,
 * fields split by '|', '#' starts a comment) and service.txt (update versions, wrapper flag,
 * "more" sites). It prints one line per request.
 *
 * Alone: java -cp target/test-classes standin.StandInServer [catalogue folder] [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Records and prints each incoming request, then route picks the reply by testing the path against
 * a fixed chain of checks, so their order matters: any path ending in .png, .jpg, .jpeg or .gif
 * gets a generated one-colour image before any service check runs, and the RSS feed is the only
 * branch that also tests the host. The store files and service.txt are reread from disk by items
 * for every reply built from them, so a changed catalogue folder shows on the next call without a
 * restart. User ids (numbered from 1001, one per distinct user_agent), reported transaction
 * queries and accepted feedback are kept in concurrent maps and synchronized lists, which the
 * accessors return directly rather than as copies. A RuntimeException or IOException while
 * routing, such as a setting that service.txt lacks, gives a 500 whose body is the exception text,
 * and a path that no check matches gives a 404.
 */
public class StandInServer {

	private static final Pattern TRANSACTION = Pattern.compile("/transactions/report_transaction/(\\d+)\\.json");
	private static final Pattern MESSAGE = Pattern.compile("\"message\":\"((?:[^\"\\\\]|\\\\.)*)\"");

	private static final String PUB_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));

	private final HttpServer server;
	private final Path catalogue;
	private final Map<String, String> userIds = new ConcurrentHashMap<>();
	private final Map<String, List<String>> transactions = new ConcurrentHashMap<>();
	private final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private StandInServer(Path catalogue, int port) throws IOException {
		this.catalogue = catalogue;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free one. */
	public static StandInServer start(Path catalogue, int port) throws IOException {
		return new StandInServer(catalogue, port);
	}

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/catalogue");
		StandInServer server = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8089);
		System.out.println("stand-in server on 127.0.0.1:" + server.port() + ", catalogue " + folder.toAbsolutePath()
				+ "; point http.proxyHost/http.proxyPort at it");
	}

	/** Points the JVM's HTTP proxy setting, which all of the app's HTTP follows, at this server. */
	public StandInServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The reported statistics of a user id, each as the query it came with. */
	public List<String> transactions(String userId) {
		return transactions.getOrDefault(userId, Collections.emptyList());
	}

	/** Every request so far, as printed: method, host, path, then query or body. */
	public List<String> requests() {
		return requests;
	}

	/** The feedback messages accepted so far, each as "path body". */
	public List<String> feedback() {
		return feedback;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
			String path = uri.getRawPath();
			String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String request = exchange.getRequestMethod() + " " + host + " " + path + " " + (body.isEmpty() ? query : body);
			requests.add(request);
			System.out.println("stand-in: " + request);
			route(exchange, host, path, query, body);
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange exchange, String host, String path, String query, String body) throws IOException {
		Matcher transaction = TRANSACTION.matcher(path);
		if (path.matches(".*\\.(png|jpg|jpeg|gif)")) {
			reply(exchange, 200, "image/png", image(path));
		} else if (path.startsWith("/users/encuentra_o_crea/")) {
			String userAgent = param(query, "user_agent");
			String id = userIds.computeIfAbsent(userAgent, agent -> String.valueOf(1001 + userIds.size()));
			json(exchange, 200, "{\"id\":\"" + id + "\"}");
		} else if (transaction.matches()) {
			transactions.computeIfAbsent(transaction.group(1), id -> Collections.synchronizedList(new ArrayList<>())).add(query);
			json(exchange, 200, "{\"status\":\"ok\"}");
		} else if (path.equals("/ideasMas.json")) {
			json(exchange, 200, moreUrls());
		} else if (path.startsWith("/api/top/releases/")) {
			json(exchange, 200, musicReleases());
		} else if (host.equals("m.ideasmusik.com") && path.startsWith("/rss")) {
			reply(exchange, 200, "application/rss+xml", musicFeed().getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/get_apps_list/1.json")) {
			json(exchange, 200, "{\"codigoRespuesta\":0,\"mensajeRespuesta\":\"OK\",\"catalog\":{\"flag_wrapper\":"
					+ setting("flag_wrapper").get(1) + "," + appProducts() + "}}");
		} else if (path.endsWith("/obtener_aplicaciones/1.json")) {
			json(exchange, 200, "{\"catalog\":{" + appProducts() + "}}");
		} else if (path.endsWith("/get_games.php")) {
			json(exchange, 200, gamesObject());
		} else if (path.equals("/Widgets/listDetails")) {
			json(exchange, 200, gamesArray());
		} else if (path.equals("/wrapper/Widget/update.php5")) {
			List<String> version = setting("version");
			reply(exchange, 200, "text/plain", ("widget@@@" + version.get(1) + "@@@" + version.get(2)).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/appFeedback/service/feedback/application/")) {
			Matcher message = MESSAGE.matcher(body);
			if (message.find() && !message.group(1).isEmpty()) {
				feedback.add(path + " " + body);
				json(exchange, 200, "{\"status\":\"success\"}");
			} else {
				json(exchange, 400, "{\"status\":\"error\",\"message\":\"empty message\"}");
			}
		} else {
			reply(exchange, 404, "text/plain", ("no such service: " + host + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** op 2: package name and site of each store's own app. */
	private String moreUrls() throws IOException {
		StringBuilder json = new StringBuilder("{");
		for (String store : new String[] { "musica", "juegos", "aplicaciones" }) {
			List<String> more = setting(store);
			json.append(json.length() > 1 ? "," : "").append(quote(store)).append(":{\"packageName\":")
					.append(quote(more.get(1))).append(",\"urlSite\":").append(quote(more.get(2))).append('}');
		}
		return json.append('}').toString();
	}

	/** op 3: name, phonogramId, price, albumCover and artistName, a JSON array inside a string. */
	private String musicReleases() throws IOException {
		StringBuilder json = new StringBuilder("[");
		List<List<String>> songs = items("music.txt");
		for (int i = 0; i < songs.size(); i++) {
			List<String> song = songs.get(i);
			StringBuilder artists = new StringBuilder("[");
			for (String artist : song.get(1).split("\\s*,\\s*")) {
				artists.append(artists.length() > 1 ? "," : "").append(quote(artist));
			}
			json.append(i > 0 ? "," : "").append("{\"name\":").append(quote(song.get(0)))
					.append(",\"phonogramId\":\"").append(5000 + i).append("\",\"price\":").append(quote(musicPrice(song)))
					.append(",\"albumCover\":\"cover").append(i).append(".jpg\",\"artistName\":")
					.append(quote(artists.append(']').toString())).append('}');
		}
		return json.append(']').toString();
	}

	private static String musicPrice(List<String> song) {
		return "($ " + song.get(2) + " + " + song.get(3) + ")";
	}

	/** The RSS music feed: the description holds the cover's src="….jpg" and then the price, if the song has one. */
	private String musicFeed() throws IOException {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel><title>Lanzamientos</title>");
		List<List<String>> songs = items("music.txt");
		for (int i = 0; i < songs.size(); i++) {
			List<String> song = songs.get(i);
			rss.append("<item><title>").append(xml(song.get(0))).append("</title><link>http://m.ideasmusik.com/cancion/").append(5000 + i)
					.append("</link><description>").append(xml("<img src=\"http://www.claromusica.com/fotos/75x75/cover" + i + ".jpg\" /> "
							+ song.get(1) + (song.get(2).isEmpty() ? "" : " " + musicPrice(song))))
					.append("</description><category>Lanzamientos</category><pubDate>").append(PUB_DATE)
					.append("</pubDate></item>");
		}
		return rss.append("</channel></rss>").toString();
	}

	/** catalog.PRODUCTS.PRODUCT of the apps services. */
	private String appProducts() throws IOException {
		StringBuilder json = new StringBuilder("\"PRODUCTS\":{\"PRODUCT\":[");
		List<List<String>> apps = items("apps.txt");
		for (int i = 0; i < apps.size(); i++) {
			List<String> app = apps.get(i);
			json.append(i > 0 ? "," : "").append("{\"PRODUCT_NAME\":").append(quote(app.get(0)))
					.append(",\"PRODUCT_URL\":\"http://apps.example/app/").append(i)
					.append("\",\"THUMBNAIL_URL\":\"http://apps.example/thumb/").append(i)
					.append(".png\",\"PRICE\":").append(quote(app.get(2))).append(",\"AUTHOR\":").append(quote(app.get(1))).append('}');
		}
		return json.append("]}").toString();
	}

	/** The games store: an object of products, keyed in list order. */
	private String gamesObject() throws IOException {
		StringBuilder json = new StringBuilder("{");
		List<List<String>> games = items("games.txt");
		for (int i = 0; i < games.size(); i++) {
			List<String> game = games.get(i);
			json.append(i > 0 ? "," : "").append("\"g").append(i).append("\":{\"name\":").append(quote(game.get(0)))
					.append(",\"buy_url\":\"http://juegos.example/comprar?juego=").append(i)
					.append("\",\"image_url\":\"http://juegos.example/img/").append(i)
					.append(".png\",\"price\":").append(quote(game.get(1))).append(",\"description\":").append(quote(game.get(2))).append('}');
		}
		return json.append('}').toString();
	}

	/** The top-ten games list: an array of titulo, url_portal, url_imagen. */
	private String gamesArray() throws IOException {
		StringBuilder json = new StringBuilder("[");
		List<List<String>> games = items("games.txt");
		for (int i = 0; i < games.size(); i++) {
			json.append(i > 0 ? "," : "").append("{\"titulo\":").append(quote(games.get(i).get(0)))
					.append(",\"url_portal\":\"http://juegos.example/portal?juego=").append(i)
					.append("\",\"url_imagen\":\"http://juegos.example/img/").append(i).append(".png\"}");
		}
		return json.append(']').toString();
	}

	private List<List<String>> items(String file) throws IOException {
		List<List<String>> items = new ArrayList<>();
		for (String line : Files.readAllLines(catalogue.resolve(file), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				List<String> fields = new ArrayList<>();
				for (String field : line.split("\\|", -1)) {
					fields.add(field.trim());
				}
				items.add(fields);
			}
		}
		return items;
	}

	private List<String> setting(String name) throws IOException {
		for (List<String> line : items("service.txt")) {
			if (line.get(0).equals(name)) {
				return line;
			}
		}
		throw new IllegalStateException("service.txt has no " + name);
	}

	/** A 75x75 PNG in a colour of its own for each path. */
	private static byte[] image(String path) throws IOException {
		BufferedImage image = new BufferedImage(75, 75, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int y = 0; y < 75; y++) {
			for (int x = 0; x < 75; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void json(HttpExchange exchange, int status, String json) throws IOException {
		reply(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
