/*
 * Stand-in for the box, the Wi-Fi storage box the app works with. The box itself is a device and
 * is not rebuilt here; this plain program lets the app's code run on this machine. Written from the
 * app's callers (utils/Device.java and the WebDAV call sites), it keeps its state in memory and
 * listens on loopback only:
 * - the web side (default port 80, and 8080 where the app's mDNS path falls back): togo_value.asp,
 *   lan.asp and the CGI pages that Device calls;
 * - the file side (default port 8081): WebDAV over a folder holding SD and USB;
 * - optionally it announces _router._tcp and _drive._tcp over mDNS (JmDNS).
 * Start by hand: java -cp <jmdns jar>:<slf4j-api jar> stubs/box/Box.java <folder> [--mdns] [--web 80,8080]
 * [--dav 8081] [--ap "channel^ssid^bssid^secmode^signal^mode^extch"]...
 */
package box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Box {
	// The model name is the first one that the app's Device.isTOGOBox accepts, read from the app's
	// own source, so that the stand-in writes no model name of its own.
	public static final String MODEL = acceptedModel();
	public static final String MAC = "02:00:00:00:00:01"; // locally administered
	static final String[] FIELDS = { "model", "fw_version", "ssid", "wl0_sec_rule", "lan0_ipaddr",
			"lan0_mask", "dhcp_start", "dhcp_lease", "dns_type", "dns_addr1", "dns_addr2",
			"ethernet_connection", "wisp_connection", "usb_connection", "wan0_ipaddr", "plug_rule",
			"wan0_proto", "wan0_dns", "wan0_gateway", "wan0_mask", "wisp_ssid", "wisp_bssid" };

	static String acceptedModel() {
		try {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("modelname\\.equals\\(\"([^\"]+)\"\\)")
					.matcher(new String(Files.readAllBytes(Paths.get("src/main/java/com/RalvaVex/utils/Device.java")), StandardCharsets.UTF_8));
			return m.find() ? m.group(1) : "";
		} catch (IOException e) {
			return "";
		}
	}

	public volatile int battery = 100;
	public volatile boolean charging = true;
	/** Networks around the box, as survey.cgi lists them: channel^ssid^bssid^secmode^signal^mode^extch */
	public final List<String> nearby = new ArrayList<String>();

	final Path root;
	final InetAddress host = InetAddress.getLoopbackAddress();
	final Map<String, String> nv = new HashMap<String, String>();
	final List<String[]> saved = new ArrayList<String[]>(); // ssid, bssid, secmode
	final Set<String> ejected = new HashSet<String>();
	String firmware = "1.0.0";
	long clockOffset;
	final List<HttpServer> servers = new ArrayList<HttpServer>();
	JmDNS jmdns;

	public Box(File root) {
		this.root = root.toPath().toAbsolutePath().normalize();
		factoryDefaults();
	}

	public static void main(String[] a) throws Exception {
		Box box = new Box(new File(a[0]));
		boolean mdns = false;
		String web = "80,8080";
		int dav = 8081;
		for (int i = 1; i < a.length; i++) {
			if (a[i].equals("--mdns"))
				mdns = true;
			else if (a[i].equals("--web"))
				web = a[++i];
			else if (a[i].equals("--dav"))
				dav = Integer.parseInt(a[++i]);
			else if (a[i].equals("--ap"))
				box.nearby.add(a[++i]);
		}
		String[] w = web.split(",");
		int[] ports = new int[w.length];
		for (int i = 0; i < w.length; i++)
			ports[i] = Integer.parseInt(w[i].trim());
		box.start(dav, mdns, ports);
		System.out.println("box: web " + web + ", WebDAV " + box.davPort() + " on " + box.host.getHostAddress()
				+ ", serving " + box.root + (mdns ? ", mDNS on" : ""));
	}

	/** Port 0 picks a free port; webPort() and davPort() then tell which. */
	public void start(int davPort, boolean mdns, int... webPorts) throws IOException {
		for (int p : webPorts)
			serve(p, this::web);
		serve(davPort, this::dav);
		if (mdns) {
			String ip = host.getHostAddress();
			jmdns = JmDNS.create(host, "box");
			jmdns.registerService(ServiceInfo.create("_router._tcp.local.", "box", webPort(), 0, 0,
					txt(ip, webPort())));
			jmdns.registerService(ServiceInfo.create("_drive._tcp.local.", "box", davPort(), 0, 0,
					txt(ip, davPort())));
		}
	}

	static Map<String, String> txt(String ip, int port) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("ip", ip);
		p.put("port", String.valueOf(port));
		p.put("mac", MAC);
		return p;
	}

	void serve(int port, com.sun.net.httpserver.HttpHandler h) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 0);
		s.createContext("/", h);
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		servers.add(s);
	}

	public int webPort() {
		return servers.get(0).getAddress().getPort();
	}

	public int davPort() {
		return servers.get(servers.size() - 1).getAddress().getPort();
	}

	public void stop() throws IOException {
		if (jmdns != null)
			jmdns.close();
		for (HttpServer s : servers)
			s.stop(0);
	}

	// ---- state ----

	synchronized void factoryDefaults() {
		nv.clear();
		saved.clear();
		nv.put("ssid", "Box");
		nv.put("wl0_sec_rule", "disabled");
		nv.put("dhcp_start", "20");
		nv.put("dhcp_lease", "120");
		nv.put("dns_type", "dnsrelay");
		nv.put("dns_addr1", "");
		nv.put("dns_addr2", "");
		nv.put("wan0_proto", "dhcp");
		nv.put("wisp_ssid", "");
		nv.put("wisp_bssid", "");
	}

	/** What togo_value.asp shows for a field. */
	synchronized String value(String name) {
		String proto = nv.get("wan0_proto");
		boolean isStatic = proto.equals("static");
		boolean usb = proto.equals("htc") || proto.equals("iphone") || proto.equals("wwan");
		switch (name) {
		case "model":
			return MODEL;
		case "fw_version":
			return firmware;
		case "lan0_ipaddr":
			return host.getHostAddress();
		case "lan0_mask":
			return lanPrefix();
		case "ethernet_connection":
			return !usb && !proto.equals("wisp") ? "1" : "0";
		case "wisp_connection":
			return proto.equals("wisp") ? "1" : "0";
		case "usb_connection":
			return usb ? "1" : "0";
		// Only a static address makes a WAN link here: the stand-in has no upstream to get one from.
		case "wan0_ipaddr":
			return isStatic ? nv.get("wan0_static_ipaddr") : "";
		case "wan0_mask":
			return isStatic ? nv.get("wan0_static_mask") : "";
		case "wan0_gateway":
			return isStatic ? nv.get("wan0_static_gateway") : "";
		case "wan0_dns":
			return isStatic ? nv.get("wan0_static_dns1") : "";
		// Still trying (0) unless the upstream network the box is set to join is out of range.
		case "plug_rule":
			return !proto.equals("wisp") || nearby.toString().contains(nv.get("wisp_bssid")) ? "0" : "1";
		default:
			String v = nv.get(name);
			return v == null ? "" : v;
		}
	}

	String lanPrefix() {
		try {
			for (InterfaceAddress ia : NetworkInterface.getByInetAddress(host).getInterfaceAddresses())
				if (ia.getAddress().equals(host))
					return String.valueOf(ia.getNetworkPrefixLength());
		} catch (Exception e) {
		}
		return "";
	}

	synchronized void apply(Map<String, String> f) {
		String form = f.getOrDefault("submit_button", "");
		if (form.equals("exp_lan") || form.equals("exp_setting")) {
			nv.put("ssid", f.get("wl0_ssid"));
			String mode = f.get("wl0_ssid0_secmode");
			if (!"invalid".equals(mode)) {
				nv.put("wl0_sec_rule", mode);
				nv.put("wl0_key", f.getOrDefault("wl0_ssid0_keyc", ""));
			}
			if (f.containsKey("dhcp0_start")) {
				nv.put("dhcp_start", f.get("dhcp0_start"));
				nv.put("dhcp_lease", f.get("dhcp0_lease"));
				nv.put("dns_type", f.get("dhcp0_dnstype"));
				nv.put("dns_addr1", f.getOrDefault("dhcp0_dnsaddr1", ""));
				nv.put("dns_addr2", f.getOrDefault("dhcp0_dnsaddr2", ""));
			}
		} else if (form.equals("cnnt")) {
			int n = Integer.parseInt(f.get("cnnt_rule_num"));
			for (int i = 0; i < n; i++)
				if ("1".equals(f.get("cnnt_rule" + i + "_connection")))
					nv.put("wan0_proto", f.get("cnnt_rule" + i + "_proto"));
		} else if (form.equals("wan")) {
			for (Map.Entry<String, String> e : f.entrySet())
				if (e.getKey().startsWith("wan0_"))
					nv.put(e.getKey(), e.getValue());
		} else if (form.equals("save")) {
			String bssid = f.get("wl0_apcli0_bssid");
			forget(bssid);
			saved.add(new String[] { f.get("wl0_apcli0_ssid"), bssid, f.get("wl0_apcli0_secmode") });
			nv.put("wisp_ssid", f.get("wl0_apcli0_ssid"));
			nv.put("wisp_bssid", bssid);
			nv.put("wan0_proto", "wisp");
		} else if (form.equals("forget")) {
			forget(f.get("wl0_apcli0_bssid"));
		}
	}

	void forget(String bssid) {
		for (int i = saved.size() - 1; i >= 0; i--)
			if (saved.get(i)[1].equalsIgnoreCase(bssid))
				saved.remove(i);
		if (nv.get("wisp_bssid").equalsIgnoreCase(bssid)) {
			nv.put("wisp_ssid", "");
			nv.put("wisp_bssid", "");
		}
	}

	/** "SD" or "USB" for the forms' "card"/"usb"/"SD"/"USB". */
	static String storage(String name) {
		return name.equalsIgnoreCase("usb") ? "USB" : "SD";
	}

	synchronized boolean plugged(String storage) {
		return !ejected.contains(storage) && Files.isDirectory(root.resolve(storage));
	}

	String code(String storage) {
		return plugged(storage) ? "08" : "NA";
	}

	long freeKB(String storage) {
		return plugged(storage) ? root.resolve(storage).toFile().getUsableSpace() / 1024 : 0;
	}

	long totalKB(String storage) {
		return plugged(storage) ? root.resolve(storage).toFile().getTotalSpace() / 1024 : 0;
	}

	String space(String storage) {
		if (!plugged(storage))
			return "NA";
		return Files.isWritable(root.resolve(storage)) ? String.valueOf(freeKB(storage)) : "RO";
	}

	static SimpleDateFormat clockFormat() {
		SimpleDateFormat f = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	synchronized void reboot() {
		ejected.clear();
	}

	// ---- web side ----

	void web(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> f = type != null && type.startsWith("multipart/") ? new HashMap<String, String>()
				: form(new String(body, StandardCharsets.UTF_8));
		String a = f.getOrDefault("action", "");
		String out;
		switch (path) {
		case "/togo_value.asp": {
			StringBuilder b = new StringBuilder("<html><body><form>\n");
			for (String n : FIELDS)
				b.append("<input type=\"hidden\" name=\"").append(n).append("\" value=\"")
						.append(html(value(n))).append("\">\n");
			send(ex, 200, "text/html; charset=utf-8", b.append("</form></body></html>\n").toString());
			return;
		}
		case "/lan.asp":
			send(ex, 200, "text/html; charset=utf-8", "<html><body><form>\n"
					+ "<input name=\"lan0_static_ipaddr\" value=\"" + value("lan0_ipaddr") + "\">\n"
					+ "<select name=\"lan0_static_mask\"><option value=\"" + value("lan0_mask")
					+ "\" selected>" + value("lan0_mask") + "</option></select>\n</form></body></html>\n");
			return;
		case "/percentage.cgi":
			out = String.valueOf(battery); // Device parses the bare body: no newline
			break;
		case "/charge.cgi":
			out = charging ? "1" : "0";
			break;
		case "/storage.cgi":
			out = a.isEmpty() ? "USB: " + code("USB") + " CARD: " + code("SD")
					: (storage(a).equals("SD") ? "CARD: " : "USB: ") + code(storage(a));
			break;
		case "/storage_space.cgi":
			out = a.isEmpty() ? "USB: " + space("USB") + " CARD: " + space("SD")
					: (storage(a).equals("SD") ? "CARD: " : "USB: ") + space(storage(a));
			break;
		case "/storage_info.cgi":
			out = "USB: " + code("USB") + " USB_FREE: " + freeKB("USB") + " USB_TOTAL: " + totalKB("USB")
					+ " CARD: " + code("SD") + " CARD_FREE: " + freeKB("SD") + " CARD_TOTAL: " + totalKB("SD");
			break;
		case "/date.cgi":
			synchronized (this) {
				if (a.equals("Update")) {
					try {
						clockOffset = clockFormat().parse(f.get("date")).getTime() - System.currentTimeMillis();
					} catch (Exception e) {
						send(ex, 400, "text/plain", "bad date");
						return;
					}
					out = "OK";
				} else {
					out = clockFormat().format(new Date(System.currentTimeMillis() + clockOffset));
				}
			}
			break;
		case "/upgrade.cgi":
			out = upgrade(type, body);
			break;
		case "/eject_storage.cgi": {
			String s = storage(f.getOrDefault("device_id", ""));
			synchronized (this) {
				boolean ok = plugged(s);
				if (ok)
					ejected.add(s);
				out = s + ": " + (ok ? "success" : "fail");
			}
			break;
		}
		case "/reboot.cgi":
			reboot();
			out = "OK";
			break;
		case "/default.cgi":
			factoryDefaults();
			out = "OK";
			break;
		case "/survey.cgi":
			synchronized (this) {
				out = "{\"msg\":\"" + json(String.join("|", nearby)) + "\"}";
			}
			break;
		case "/exp_wan.asp":
			synchronized (this) {
				StringBuilder b = new StringBuilder("<script>\nvar SavedWispData = [");
				for (int i = 0; i < saved.size(); i++) {
					String[] s = saved.get(i);
					boolean inUse = value("wisp_connection").equals("1") && s[1].equalsIgnoreCase(nv.get("wisp_bssid"));
					b.append(i == 0 ? "" : ",").append("{\"SSID\":\"").append(json(s[0])).append("\",\"BSSID\":\"")
							.append(json(s[1])).append("\",\"SecMode\":\"").append(json(s[2]))
							.append("\",\"Enable\":\"1\",\"WiFiWan\":\"").append(inUse ? "1" : "0").append("\"}");
				}
				send(ex, 200, "text/html; charset=utf-8", b.append("];\n</script>\n").toString());
			}
			return;
		case "/apply.cgi":
			apply(f);
			out = "OK";
			break;
		default:
			send(ex, 404, "text/plain", "not found");
			return;
		}
		send(ex, 200, "text/plain", out);
	}

	/** A multipart post with the image in part "binfile", named <version>.bin. */
	String upgrade(String type, byte[] body) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		int part = type == null || !type.contains("boundary=") ? -1 : s.indexOf("name=\"binfile\"");
		int name = part < 0 ? -1 : s.indexOf("filename=\"", part);
		if (name < 0)
			return "Upgrade failed";
		String file = s.substring(name + 10, s.indexOf('"', name + 10));
		int data = s.indexOf("\r\n\r\n", name) + 4;
		int end = s.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0], data);
		if (!file.endsWith(".bin") || end <= data)
			return "Upgrade failed";
		synchronized (this) {
			firmware = file.substring(0, file.length() - 4);
		}
		reboot();
		return "Upgrade successfully";
	}

	static Map<String, String> form(String body) {
		Map<String, String> f = new HashMap<String, String>();
		for (String kv : body.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				f.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	// ---- file side (WebDAV) ----

	/** The file for a decoded URL path, or null outside the root or on ejected storage. */
	synchronized Path file(String path) {
		Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
		if (p.equals(root))
			return p;
		String top = p.startsWith(root) ? root.relativize(p).getName(0).toString() : "";
		return (top.equals("SD") || top.equals("USB")) && !ejected.contains(top) ? p : null;
	}

	void dav(HttpExchange ex) throws IOException {
		String m = ex.getRequestMethod();
		Path p = file(ex.getRequestURI().getPath());
		if (!m.equals("PUT"))
			ex.getRequestBody().readAllBytes();
		if (p == null) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		boolean exists = Files.exists(p);
		switch (m) {
		case "PROPFIND": {
			if (!exists) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			String base = base(ex);
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
			response(b, base, p, true);
			// Any Depth other than 0, infinity included, lists only the direct children. The
			// request body was already read and dropped, so every PROPFIND gets the same five
			// properties. WebDAV asks a server to return the properties named in the body and, for
			// Depth infinity, the whole tree or a refusal.
			if (Files.isDirectory(p) && !"0".equals(ex.getRequestHeaders().getFirst("Depth")))
				for (Path c : children(p))
					response(b, base, c, false);
			send(ex, 207, "application/xml; charset=utf-8", b.append("</D:multistatus>\n").toString());
			return;
		}
		case "GET":
		case "HEAD":
			get(ex, p, m.equals("HEAD"));
			return;
		case "PUT": {
			if (!Files.isDirectory(p.getParent()) || Files.isDirectory(p)) {
				ex.getRequestBody().readAllBytes();
				send(ex, 409, "text/plain", "conflict");
				return;
			}
			try (InputStream in = ex.getRequestBody()) {
				Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
			}
			send(ex, exists ? 204 : 201, null, "");
			return;
		}
		// MKCOL takes and ignores any request body, whereas WebDAV asks for 415 when the server
		// does not understand one.
		case "MKCOL":
			if (exists)
				send(ex, 405, "text/plain", "exists");
			else if (!Files.isDirectory(p.getParent()))
				send(ex, 409, "text/plain", "conflict");
			else {
				Files.createDirectory(p);
				send(ex, 201, null, "");
			}
			return;
		case "DELETE":
			if (!exists)
				send(ex, 404, "text/plain", "not found");
			else {
				delete(p);
				send(ex, 204, null, "");
			}
			return;
		case "MOVE":
		case "COPY": {
			String d = ex.getRequestHeaders().getFirst("Destination");
			Path to = d == null ? null : file(URI.create(d).getPath());
			if (!exists || to == null) {
				send(ex, exists ? 400 : 404, "text/plain", "bad source or destination");
				return;
			}
			boolean over = Files.exists(to);
			if (over && "F".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Overwrite"))) {
				send(ex, 412, "text/plain", "destination exists");
				return;
			}
			if (!Files.isDirectory(to.getParent())) {
				send(ex, 409, "text/plain", "conflict");
				return;
			}
			if (over)
				delete(to);
			// COPY and MOVE ignore the Depth header and always take a folder with everything under
			// it, whereas WebDAV lets a COPY with Depth 0 copy only the folder itself.
			if (m.equals("COPY"))
				copy(p, to);
			else
				try {
					Files.move(p, to);
				} catch (IOException e) { // a folder moved across file systems
					copy(p, to);
					delete(p);
				}
			send(ex, over ? 204 : 201, null, "");
			return;
		}
		default:
			// OPTIONS and PROPPATCH also get 405 here. A WebDAV server answers OPTIONS with a DAV
			// header and is expected to support PROPPATCH.
			send(ex, 405, "text/plain", "not allowed");
		}
	}

	/** http://host:port as the client addressed this side, so hrefs start with the app's HostWebURL. */
	static String base(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		if (h == null)
			h = ex.getLocalAddress().getAddress().getHostAddress();
		h = h.replaceFirst(":\\d+$", "");
		return "http://" + h + ":" + ex.getLocalAddress().getPort();
	}

	/**
	 * The requested folder's own href ends in '/', so callers can cut child names from it; a child
	 * folder's href has none, as the app keeps its paths without a trailing slash.
	 */
	void response(StringBuilder b, String base, Path p, boolean self) throws IOException {
		boolean dir = Files.isDirectory(p);
		String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
		String href = base + encode("/" + rel + (dir && self && !rel.isEmpty() ? "/" : ""));
		b.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop>")
				.append("<D:getcontenttype>").append(dir ? "httpd/unix-directory" : html(contentType(p)))
				.append("</D:getcontenttype><D:getlastmodified>")
				.append(httpDate(p))
				.append("</D:getlastmodified><D:getcontentlength>").append(dir ? 0 : Files.size(p))
				.append("</D:getcontentlength><D:resourcetype>").append(dir ? "<D:collection/>" : "")
				.append("</D:resourcetype></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
	}

	static String httpDate(Path p) throws IOException {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(Files.getLastModifiedTime(p).toMillis()));
	}

	List<Path> children(Path dir) throws IOException {
		List<Path> l = new ArrayList<Path>();
		try (Stream<Path> s = Files.list(dir)) {
			s.sorted().forEach(l::add);
		}
		if (dir.equals(root))
			l.removeIf(c -> file("/" + c.getFileName()) == null || !Files.isDirectory(c));
		return l;
	}

	static String contentType(Path p) {
		String t = URLConnection.guessContentTypeFromName(p.getFileName().toString());
		return t == null ? "application/octet-stream" : t;
	}

	/** Percent-encodes UTF-8 bytes outside A-Z a-z 0-9 - . _ ~ and '/'. */
	static String encode(String path) {
		StringBuilder b = new StringBuilder();
		for (byte c : path.getBytes(StandardCharsets.UTF_8)) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/".indexOf(c) >= 0)
				b.append((char) c);
			else
				b.append('%').append(String.format("%02X", c & 0xff));
		}
		return b.toString();
	}

	void get(HttpExchange ex, Path p, boolean head) throws IOException {
		if (!Files.isRegularFile(p)) {
			send(ex, Files.isDirectory(p) ? 405 : 404, "text/plain", "not a file");
			return;
		}
		long size = Files.size(p), from = 0, to = size - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		int code = 200;
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String[] r = range.substring(6).split("-", 2);
			if (r[0].isEmpty()) {
				from = Math.max(0, size - Long.parseLong(r[1]));
			} else {
				from = Long.parseLong(r[0]);
				if (!r[1].isEmpty())
					to = Math.min(to, Long.parseLong(r[1]));
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
				send(ex, 416, "text/plain", "bad range");
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
		}
		long len = to - from + 1;
		ex.getResponseHeaders().set("Content-Type", contentType(p));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Last-Modified", httpDate(p));
		if (head) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
			ex.sendResponseHeaders(code, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(code, len == 0 ? -1 : len);
		try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
			f.seek(from);
			byte[] buf = new byte[65536];
			while (len > 0) {
				int n = f.read(buf, 0, (int) Math.min(buf.length, len));
				if (n < 0)
					break;
				out.write(buf, 0, n);
				len -= n;
			}
		}
		ex.close();
	}

	static void delete(Path p) throws IOException {
		try (Stream<Path> s = Files.walk(p)) {
			for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(q);
		}
	}

	static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path q : (Iterable<Path>) s::iterator)
				Files.copy(q, to.resolve(from.relativize(q).toString()), StandardCopyOption.COPY_ATTRIBUTES);
		}
	}
}
