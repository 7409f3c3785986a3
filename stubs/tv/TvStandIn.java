// TV stand-in: TVs are devices these machines lack. This small program answers, on this machine,
// the endpoints that the app's Philips, Vizio and Vestel remotes call, and prints each key it gets.
// Run: java stubs/tv/TvStandIn.java   (needs the JDK's keytool for its self-signed certificate)
// With --philips-no-pairing it answers as a Philips TV that needs no pairing (keys on plain HTTP 1925).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts one server per protocol, with both HTTPS ports sharing a certificate that keytool makes
 * in a temporary folder. Each handler reads the whole body, routes on the path, prints what it got
 * and answers through reply with fixed JSON or XML. Vizio pairing keeps the token of the latest
 * start in a static field, and field pulls request values with a regex.
 */
public class TvStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String VIZIO_PIN = String.format("%04d", RANDOM.nextInt(10000));
    private static final String VIZIO_TOKEN = "token" + RANDOM.nextInt(100000);
    private static int pairingReqToken;
    private static boolean philipsNoPairing;

    public static void main(String[] args) throws Exception {
        philipsNoPairing = Arrays.asList(args).contains("--philips-no-pairing");
        SSLContext ssl = selfSignedContext();
        // Philips: API version on 1925, pairing and keys on 1926
        http(1925, TvStandIn::philips);
        https(1926, ssl, TvStandIn::philips);
        // Vizio: pairing, keys and app launch on the first port the app tries
        https(7345, ssl, TvStandIn::vizio);
        // Vestel: DIAL description, then keys on the Application-URL port
        http(56790, TvStandIn::vestelDescription);
        http(56791, ex -> {
            System.out.println("Vestel key: " + body(ex));
            reply(ex, 200, "");
        });
        System.out.println("TV stand-in ready; Vizio PIN: " + VIZIO_PIN);
    }

    private static void philips(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = body(ex);
        if (path.endsWith("/system") && philipsNoPairing) {
            reply(ex, 200, "{\"api_version\":{\"Major\":6}}");
        } else if (path.endsWith("/system")) {
            reply(ex, 200, "{\"api_version\":{\"Major\":6},\"featuring\":{\"systemfeatures\":{\"pairing_type\":\"digest_auth_pairing\"}}}");
        } else if (path.endsWith("/pair/request")) {
            // This PIN is printed, never stored, and /pair/grant accepts any body, where a Philips
            // TV shows the PIN on its screen and checks the grant against it.
            System.out.println("Philips pairing request; PIN: " + String.format("%04d", RANDOM.nextInt(10000)));
            reply(ex, 200, "{\"error_id\":\"SUCCESS\",\"timestamp\":\"" + System.currentTimeMillis() / 1000
                    + "\",\"auth_key\":\"key" + RANDOM.nextInt(100000) + "\"}");
        } else if (path.endsWith("/pair/grant")) {
            System.out.println("Philips grant: " + body);
            reply(ex, 200, "{\"error_id\":\"SUCCESS\"}");
        } else if (path.endsWith("/input/key")) {
            System.out.println("Philips key: " + body);
            reply(ex, 200, "");
        } else {
            reply(ex, 404, "");
        }
    }

    private static void vizio(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = body(ex);
        if (path.equals("/pairing/start")) {
            pairingReqToken = RANDOM.nextInt(100000);
            // A Vizio TV shows its pairing PIN on screen; here it is only printed.
            System.out.println("Vizio pairing started; PIN: " + VIZIO_PIN);
            reply(ex, 200, "{\"STATUS\":{\"RESULT\":\"SUCCESS\"},\"ITEM\":{\"PAIRING_REQ_TOKEN\":" + pairingReqToken + "}}");
        } else if (path.equals("/pairing/pair")) {
            boolean ok = VIZIO_PIN.equals(field(body, "RESPONSE_VALUE")) && String.valueOf(pairingReqToken).equals(field(body, "PAIRING_REQ_TOKEN"));
            reply(ex, 200, ok ? "{\"STATUS\":{\"RESULT\":\"SUCCESS\"},\"ITEM\":{\"AUTH_TOKEN\":\"" + VIZIO_TOKEN + "\"}}"
                    : "{\"STATUS\":{\"RESULT\":\"INVALID_PIN\"}}");
        } else if (!VIZIO_TOKEN.equals(ex.getRequestHeaders().getFirst("AUTH"))) {
            reply(ex, 401, "");
        } else if (path.startsWith("/key_command")) {
            System.out.println("Vizio key: code set " + field(body, "CODESET") + ", code " + field(body, "CODE"));
            reply(ex, 200, "{\"STATUS\":{\"RESULT\":\"SUCCESS\"}}");
        } else if (path.startsWith("/app/launch")) {
            System.out.println("Vizio app launch: " + body);
            reply(ex, 200, "{\"STATUS\":{\"RESULT\":\"SUCCESS\"}}");
        } else {
            reply(ex, 404, "");
        }
    }

    private static void vestelDescription(HttpExchange ex) throws IOException {
        String host = ex.getLocalAddress().getAddress().getHostAddress();
        ex.getResponseHeaders().add("Application-URL", "http://" + host + ":56791/apps/");
        reply(ex, 200, "<root><locale><name>TV stand-in</name><dial_version>2.0</dial_version></locale></root>");
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void http(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", handler);
        server.start();
    }

    private static void https(int port, SSLContext ssl, HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", handler);
        server.start();
    }

    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("tv-stand-in").toFile();
        File store = new File(dir, "tv.p12");
        char[] pass = "standin".toCharArray();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "tv", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=tv", "-validity", "365", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }
}
