// Stands in for the maker's web site (the milenix.net services that MileNixSite addresses): a plain loopback server, not the real service.
package net.milenix.site;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import se.dradedex.util.DigestUtil;
import se.dradedex.util.StringUtil;

/**
 * Answers the calls the program makes to its maker's site, on 127.0.0.1 only. Everything it
 * answers comes from the request and from its folder:
 * <ul>
 * <li>accounts.txt: one "user:password" line an account; sign-up (activate) adds one.</li>
 * <li>client-version.txt: the newest published client version.</li>
 * <li>tags.txt: the words offered as keyword suggestions.</li>
 * <li>inbox/&lt;user&gt;/: the collaboration inbox of each account.</li>
 * <li>www/: files fetched by address, e.g. www/skins/download/&lt;skin&gt;.mxz,
 * www/binaries/&lt;os&gt;/&lt;arch&gt;/ffmpeg.zip, www/integration/skin-info/&lt;skin&gt;.</li>
 * </ul>
 * A licence is never valid here: every check by licence code (uic) is refused.
 * Usage: java net.milenix.site.SiteStandIn folder [port]; prints the address to give as -Dmilenix.site.
 */
public class SiteStandIn {

	/** Quota of a free account, in units of 1024 bytes */
	private static final long FREE_QUOTA = 1024 * 1024;

	private final Path folder;

	private SiteStandIn(Path folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: SiteStandIn folder [port]");
			System.exit(2);
		}
		HttpServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts answering on the port given, or a free one when it is 0. */
	public static HttpServer start(Path folder, int port) throws IOException {
		Files.createDirectories(folder);
		SiteStandIn site = new SiteStandIn(folder.toAbsolutePath().normalize());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				site.handle(ex);
			} catch (IOException | RuntimeException e) {
				send(ex, 500, e.toString());
			} finally {
				ex.close();
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> p = params(ex);
		if (path.equals("/checkip")) {
			send(ex, 200, "<html><head><title>Current IP Check</title></head><body>Current IP Address: "
					+ ex.getRemoteAddress().getAddress().getHostAddress() + "</body></html>");
			return;
		}
		String call = path.startsWith("/integration/") ? path.substring("/integration/".length()) : "";
		switch (call) {
		case "verify-cid":
			if (p.get("cid") == null) {
				// Licence codes are never valid here
				send(ex, 200, "<reply><result validLicense=\"false\">error</result><errorCode>invalidLicense</errorCode></reply>");
			} else {
				status(ex, user(p.get("cid")));
			}
			return;
		case "quota":
			status(ex, user(p.get("cid")));
			return;
		case "activate":
			signUp(ex, p.getOrDefault("userName", "").trim(), p.getOrDefault("password", ""));
			return;
		case "client-version":
			sendFile(ex, folder.resolve("client-version.txt"));
			return;
		case "timestamp":
			send(ex, 200, Long.toString(System.currentTimeMillis()));
			return;
		case "tags":
			tags(ex, p.getOrDefault("q", "").toLowerCase());
			return;
		case "inbox-createfolder":
		case "inbox-list":
		case "inbox-get":
		case "inbox-delete":
			inbox(ex, call, user(p.get("cid")), p.get("path"));
			return;
		default:
			sendFile(ex, within(folder.resolve("www"), URLDecoder.decode(path, StandardCharsets.UTF_8)));
		}
	}

	/** The "user:password" lines of the accounts file */
	private List<String> accounts() throws IOException {
		Path file = folder.resolve("accounts.txt");
		return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8).stream().filter(a -> a.indexOf(':') > 0)
				.collect(Collectors.toList()) : new ArrayList<>();
	}

	/** The account line whose client id (the hex form of "user:password") is cid, null when none */
	private String user(String cid) throws IOException {
		for (String account : accounts()) {
			if (StringUtil.toHexString(account).equals(cid)) {
				return account;
			}
		}
		return null;
	}

	private static String name(String account) {
		return account.substring(0, account.indexOf(':'));
	}

	/** A free account's status with its quota, or a refusal when the account is unknown */
	private void status(HttpExchange ex, String account) throws IOException {
		if (account == null) {
			send(ex, 200, "<reply><result>error</result><errorCode>invalidUser</errorCode></reply>");
			return;
		}
		String user = name(account);
		Path inbox = folder.resolve("inbox").resolve(user);
		long used = 0;
		if (Files.isDirectory(inbox)) {
			try (Stream<Path> files = Files.walk(inbox)) {
				used = files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
			}
		}
		int id = accounts().indexOf(account) + 1;
		send(ex, 200, "<reply><result username=\"" + xml(user) + "\" uic=\"" + id + "-" + DigestUtil.md5(user)
				+ "\" accountType=\"FREE\" validLicense=\"false\" quota=\"" + FREE_QUOTA + "\" usage=\"" + (used + 1023) / 1024
				+ "\">ok</result></reply>");
	}

	/** Adds an account; signing up again with the same password is accepted, a taken name is not */
	private void signUp(HttpExchange ex, String user, String password) throws IOException {
		String account = user + ":" + password;
		List<String> accounts = accounts();
		boolean exists = accounts.stream().anyMatch(a -> name(a).equals(user));
		if (user.isEmpty() || password.isEmpty() || user.contains(":") || user.contains("/") || account.contains("\n")
				|| (exists && !accounts.contains(account))) {
			send(ex, 200, "<reply><result message=\"User name not available\">fail</result><message>User name not available</message></reply>");
			return;
		}
		if (!exists) {
			Files.write(folder.resolve("accounts.txt"), List.of(account), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		send(ex, 200, "<reply><result>ok</result><message>Account " + xml(user) + " is ready</message></reply>");
	}

	private void tags(HttpExchange ex, String start) throws IOException {
		Path file = folder.resolve("tags.txt");
		List<String> words = Files.exists(file) ? List.of(Files.readString(file, StandardCharsets.UTF_8).split("\\s+")) : List.of();
		send(ex, 200, "<reply><result>" + words.stream().filter(w -> !w.isEmpty() && !start.isEmpty() && w.toLowerCase().startsWith(start))
				.map(w -> "<tag>" + xml(w) + "</tag>").collect(Collectors.joining()) + "</result></reply>");
	}

	/**
	 * The inbox calls. A listing line is "rights size seconds /path", the path from the folder
	 * listed, each folder after its content; only empty folders are deleted.
	 */
	private void inbox(HttpExchange ex, String call, String account, String path) throws IOException {
		if (account == null) {
			send(ex, 403, "<reply><result>error</result><errorCode>invalidUser</errorCode></reply>");
			return;
		}
		Path base = folder.resolve("inbox").resolve(name(account));
		Path target = within(base, path == null ? "" : path);
		if (target == null) {
			send(ex, 404, "");
		} else if (call.equals("inbox-createfolder")) {
			Files.createDirectories(target);
			send(ex, 200, "<reply><result>ok</result></reply>");
		} else if (call.equals("inbox-get")) {
			sendFile(ex, Files.isRegularFile(target) ? target : null);
		} else if (call.equals("inbox-delete")) {
			if (!Files.exists(target) || target.equals(base)) {
				send(ex, 404, "");
			} else {
				Files.delete(target);
				send(ex, 200, "<reply><result>ok</result></reply>");
			}
		} else {
			StringBuilder sb = new StringBuilder();
			if (Files.isDirectory(target)) {
				try (Stream<Path> files = Files.walk(target)) {
					for (Path f : files.filter(f -> !f.equals(target)).sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
						boolean dir = Files.isDirectory(f);
						sb.append(dir ? "drwx " : "-rw- ").append(dir ? 0 : Files.size(f)).append(' ')
								.append(Files.getLastModifiedTime(f).toMillis() / 1000).append(" /")
								.append(target.relativize(f).toString().replace('\\', '/')).append('\n');
					}
				}
			}
			send(ex, 200, sb.toString());
		}
	}

	/** The file at the relative path below base, null when the path leads outside it */
	private static Path within(Path base, String relative) {
		Path p = base.resolve(relative.replaceFirst("^/+", "")).normalize();
		return p.startsWith(base) ? p : null;
	}

	/** Parameters from the query and from a posted form */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			// '+' is a plus in the program's query addresses; only the forms encode spaces so
			parse(query.replace("+", "%2B"), p);
		}
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parse(String encoded, Map<String, String> p) {
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void sendFile(HttpExchange ex, Path file) throws IOException {
		if (file == null || !Files.isRegularFile(file)) {
			send(ex, 404, "");
			return;
		}
		ex.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}
}
