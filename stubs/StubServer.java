/*
 * Stand-in for every outside service (see README): one HTTPS (443) server that answers
 * each .example host of stubs/hosts with a plain site (appserve, PushServe, iTunes Connect,
 * Apple's developer portal, the Google Play console), and GreenMail for SMTP (587).
 * The sites keep their state here and write what they received to the journal
 * (-Dstub.journal, default stub-journal.log). Start: main, or start() from a test.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StubServer {
	static PrintWriter journal;
	static PrivateKey caKey;
	static X509Certificate caCert;
	/** Each site's records by name: app ids, statuses, builds. */
	static Map<String, Map<String, String>> records = new ConcurrentHashMap<>();
	static List<byte[]> downloads = new Vector<>();

	static class Req {
		String host, path;
		boolean post;
		Map<String, String> p = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
	}

	public static void main(String[] args) throws Exception {
		start();
	}

	public static synchronized void start() throws Exception {
		if (journal != null) return;
		journal = new PrintWriter(new FileWriter(System.getProperty("stub.journal", "stub-journal.log")), true);
		char[] pw = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("pkcs12");
		keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/stub.p12")), pw);
		caKey = (PrivateKey) keys.getKey("stub", pw);
		caCert = (X509Certificate) keys.getCertificate("stub");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", StubServer::handle);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		GreenMail mail = new GreenMail(new ServerSetup(587, "127.0.0.1", "smtp"));
		mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		Thread mailJournal = new Thread(() -> journalMail(mail));
		mailJournal.setDaemon(true);
		mailJournal.start();
	}

	static void journalMail(GreenMail mail) {
		try {
			for (int n = 0; ; Thread.sleep(100)) {
				jakarta.mail.internet.MimeMessage[] got = mail.getReceivedMessages();
				for (; n < got.length; n++) log("smtp mail to=" + got[n].getHeader("To", ",") + " subject=" + got[n].getSubject() + " body=" + got[n].getContent());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static synchronized void log(String line) {
		journal.println(line.replace("\r", "").replace("\n", " "));
	}

	static Map<String, String> rec(String name) {
		return records.computeIfAbsent(name, k -> new ConcurrentSkipListMap<>());
	}

	static void handle(HttpExchange ex) throws IOException {
		byte[] out;
		int code = 200;
		String type = "text/html; charset=utf-8";
		try {
			Req r = read(ex);
			// Any path ending in /login answers a POST with a success page without looking at the
			// email or password, whereas a real sign-in checks them.
			Object page = r.path.endsWith("/login") ? (r.post ? done("Signed in") : page("<form method=\"post\"><input type=\"text\" name=\"email\">"
					+ "<input type=\"password\" name=\"password\"><button type=\"submit\">Sign In</button></form>"))
					: r.host.startsWith("appserve.") ? appserve(r) : r.host.startsWith("pushserve.") ? pushserve(r)
					: r.host.startsWith("itunesconnect.") ? itunes(r) : r.host.startsWith("developer.") ? portal(r) : play(r);
			if (page instanceof byte[]) type = "application/octet-stream";
			out = page instanceof byte[] ? (byte[]) page : ((String) page).getBytes(UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = e.toString().getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static Req read(HttpExchange ex) throws Exception {
		Req r = new Req();
		r.host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
		r.path = ex.getRequestURI().getPath();
		r.post = ex.getRequestMethod().equals("POST");
		fields(r.p, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/")) {
			MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(body, type));
			for (int i = 0; i < parts.getCount(); i++) {
				BodyPart part = parts.getBodyPart(i);
				String name = part.getHeader("Content-Disposition")[0].replaceAll(".*\\bname=\"([^\"]*)\".*", "$1");
				byte[] value = part.getInputStream().readAllBytes();
				if (part.getFileName() != null) r.files.put(name, value);
				r.p.put(name, part.getFileName() != null ? part.getFileName() : new String(value, UTF_8));
			}
		} else if (type.startsWith("application/x-www-form-urlencoded")) {
			fields(r.p, new String(body, UTF_8));
		} else {
			r.files.put("body", body);
		}
		return r;
	}

	static void fields(Map<String, String> p, String query) {
		if (query == null) return;
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
	}

	static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	static String page(String body) {
		return "<html><body>" + body + "</body></html>";
	}

	static String done(String what) {
		return page("<div class=\"alert alert-success\">" + esc(what) + "</div>");
	}

	static String form(String id, String action, String fields) {
		return "<form id=\"" + id + "\" method=\"post\" enctype=\"multipart/form-data\" action=\"" + action + "\">" + fields
				+ "<button type=\"submit\">Save</button></form>";
	}

	static String in(String name) {
		return "<input type=\"text\" name=\"" + name + "\" id=\"" + name + "\">";
	}

	static String file(String name) {
		return "<input type=\"file\" name=\"" + name + "\">";
	}

	/** The link to the app of that id on the site, or a page without one. */
	static String link(String site, String id, String base) {
		return rec(site).containsKey(String.valueOf(id)) ? page("<a class=\"app\" href=\"" + base + esc(id) + "\">" + esc(rec(site).get(id)) + "</a>") : page("No app found");
	}

	static Object appserve(Req r) {
		String action = r.p.get("action");
		if ("recordItc".equals(action)) {
			rec("appserve").put(r.p.get("a"), r.p.get("c"));
			log("appserve status " + r.p.get("a") + " " + r.p.get("c"));
		} else if ("markAppSubmitted".equals(action)) {
			log("appserve submitted " + r.p.get("uaid") + " " + r.p.get("platform"));
		} else if ("itcStatusAllForCode".equals(action)) {
			StringBuilder list = new StringBuilder();
			int n = 0;
			for (Map.Entry<String, String> e : rec("appserve").entrySet()) {
				if (e.getValue().equals(r.p.get("c"))) list.append("i:" + n++ + ";s:" + e.getKey().length() + ":\"" + e.getKey() + "\";");
			}
			return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\t<root>a:" + n + ":{" + list + "}\t</root>";
		}
		return "OK";
	}

	static Object pushserve(Req r) throws Exception {
		if (r.path.equals("/apps/new-app")) {
			return page(form("app", "/apps/update-app", in("apple_app_name") + in("apple_app_id")
					+ "<select id=\"apple_apns_platform\" name=\"platform\"><option value=\"\">-</option><option value=\"APNS\">APNS</option></select>"
					+ "<label for=\"apns_cert\">APNS certificate</label><div class=\"fileupload\">" + file("apns_cert") + "</div>"));
		}
		if (r.path.equals("/apps/update-app")) {
			String n = String.valueOf(rec("pushserve").size() + 1);
			rec("pushserve").put(n, r.p.get("apple_app_id"));
			log("pushserve app " + n + " " + r.p.get("apple_app_id") + " name=" + r.p.get("apple_app_name") + " platform=" + r.p.get("platform")
					+ " cert=" + r.files.get("apns_cert").length + " bytes");
			return done("App saved");
		}
		if (r.path.equals("/apps/manage-apps")) {
			StringBuilder rows = new StringBuilder("<table><tr><th>Apple App Name</th></tr>");
			for (Map.Entry<String, String> e : rec("pushserve").entrySet()) {
				if (e.getValue().contains(r.p.getOrDefault("q", ""))) {
					rows.append("<tr><td><a href=\"https://pushserve.example/apps/edit-app/" + e.getKey() + "\">" + esc(e.getValue()) + "</a></td></tr>");
				}
			}
			return page(rows + "</table>");
		}
		if (!r.path.startsWith("/apps/edit-app/")) throw new FileNotFoundException(r.path);
		if (!r.post) return page(form("edit", r.path, in("android_app_name") + in("android_app_id") + in("gcm_api_key")));
		String n = r.path.substring(15);
		log("pushserve android " + n + " " + rec("pushserve").get(n) + " name=" + r.p.get("android_app_name") + " package=" + r.p.get("android_app_id")
				+ " key=" + r.p.get("gcm_api_key"));
		return done("App saved");
	}

	static Object itunes(Req r) throws Exception {
		if (r.path.equals("/upload")) {
			NSDictionary info = null;
			ZipInputStream ipa = new ZipInputStream(new ByteArrayInputStream(r.files.get("body")));
			for (ZipEntry e; (e = ipa.getNextEntry()) != null; ) {
				if (e.getName().matches("Payload/[^/]+\\.app/Info.plist")) info = (NSDictionary) PropertyListParser.parse(ipa.readAllBytes());
			}
			rec("builds " + info.get("CFBundleIdentifier")).put(info.get("CFBundleShortVersionString").toString(), "");
			log("itunes build " + info.get("CFBundleIdentifier") + " " + info.get("CFBundleShortVersionString"));
			return "OK";
		}
		if (r.path.equals("/apps")) return link("itunes", r.p.get("q"), "https://itunesconnect.example/apps/");
		if (r.path.equals("/apps/new")) {
			if (!r.post) return page(form("create", r.path, in("name") + in("bundleId") + in("version") + in("sku")));
			rec("itunes").put(r.p.get("bundleId"), r.p.get("name"));
			log("itunes app " + r.p.get("bundleId") + " name=" + r.p.get("name") + " version=" + r.p.get("version") + " sku=" + r.p.get("sku"));
			return done("App created");
		}
		String[] parts = r.path.split("/");
		if (parts.length == 3) {
			StringBuilder builds = new StringBuilder("<select name=\"build\">");
			for (String version : rec("builds " + parts[2]).keySet()) builds.append("<option value=\"" + esc(version) + "\">" + esc(version) + "</option>");
			return page(form("version", r.path + "/version", in("version") + "<textarea name=\"whatsNew\"></textarea>")
					+ form("submit", r.path + "/submit", builds + "</select>"));
		}
		if (parts[3].equals("version")) log("itunes version " + parts[2] + " " + r.p.get("version") + " whatsNew=" + r.p.get("whatsNew"));
		else log("itunes submitted " + parts[2] + " " + r.p.get("build"));
		return done("Saved");
	}

	static Object portal(Req r) throws Exception {
		if (r.path.startsWith("/download/")) return downloads.get(Integer.parseInt(r.path.substring(10)));
		String id = r.p.get("bundleId");
		if (r.path.equals("/appids/new")) {
			if (!r.post) return page(form("appid", r.path, in("name") + in("bundleId") + "<input type=\"checkbox\" name=\"push\">"));
			rec("portal").put(id, r.p.get("name"));
			log("portal appid " + id + " name=" + r.p.get("name") + " push=" + r.p.get("push"));
			return done("App ID registered");
		}
		if (r.path.equals("/certificates/push")) {
			if (!r.post) return page(form("push", r.path, in("bundleId") + file("csr")));
			PKCS10CertificationRequest csr = new PKCS10CertificationRequest(r.files.get("csr"));
			Date now = new Date();
			Date expiry = new Date(now.getTime() + 365L * 24 * 3600 * 1000);
			X509v3CertificateBuilder cert = new X509v3CertificateBuilder(new X500Name(caCert.getSubjectX500Principal().getName()), BigInteger.valueOf(System.nanoTime()),
					now, expiry, new X500Name("UID=" + id + ",CN=Apple Push Services: " + id + ",OU=TEAM1234,C=US"), csr.getSubjectPublicKeyInfo());
			log("portal pushcert " + id + " expires=" + expiry.getTime());
			// The certificate is signed with the key from the local trust store and names that
			// store's certificate as issuer, not Apple. Its subject is built from the bundleId
			// field rather than from the CSR, and only the CSR's public key is used.
			return download(cert.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded(), "Certificate issued");
		}
		if (!r.path.equals("/profiles/new")) throw new FileNotFoundException(r.path);
		if (!r.post) return page(form("profile", r.path, in("bundleId")));
		NSDictionary profile = new NSDictionary();
		profile.put("Name", "App Store " + id);
		profile.put("UUID", UUID.randomUUID().toString());
		profile.put("application-identifier", "TEAM1234." + id);
		log("portal profile " + id + " " + profile.get("UUID"));
		// The profile holds only a name, a UUID and an application identifier. It is returned as
		// plain unsigned XML, unlike Apple's provisioning profiles, which are signed.
		return download(profile.toXMLPropertyList().getBytes(UTF_8), "Profile created");
	}

	static String download(byte[] file, String what) {
		downloads.add(file);
		return done(what).replace("</body>", "<a id=\"download\" href=\"https://developer.example/download/" + (downloads.size() - 1) + "\">Download</a></body>");
	}

	static Object play(Req r) throws Exception {
		if (r.path.equals("/apps")) return link("play", r.p.get("q"), "https://playconsole.example/apps/");
		if (r.path.equals("/apps/new")) {
			if (!r.post) return page(form("create", r.path, in("title") + in("packageName")));
			rec("play").put(r.p.get("packageName"), r.p.get("title"));
			log("play app " + r.p.get("packageName") + " title=" + r.p.get("title"));
			return done("App created");
		}
		String[] parts = r.path.split("/");
		if (parts.length == 3) {
			return page(form("release", r.path + "/release", file("apk") + "<textarea name=\"notes\"></textarea>") + form("listing", r.path + "/listing", in("title"))
					+ form("publish", r.path + "/publish", "<input type=\"hidden\" name=\"track\" value=\"production\">"));
		}
		if (parts[3].equals("release")) log("play release " + parts[2] + " apk=" + r.p.get("apk") + " size=" + r.files.get("apk").length + " notes=" + r.p.get("notes"));
		else if (parts[3].equals("listing")) log("play listing " + parts[2] + " title=" + r.p.get("title"));
		else log("play publish " + parts[2] + " " + r.p.get("track"));
		return done("Saved");
	}
}
