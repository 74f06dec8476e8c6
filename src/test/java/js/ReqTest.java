/*
 * Exercises Req against an in-process HTTP server on the loopback interface. One server is started
 * before all tests, and its single handler records the method, raw path, headers and body of each
 * request into static fields, then picks a reply by path. Each test calls Req, then asserts on
 * both Req's accessors and those recorded fields. Because the fields hold only the latest request,
 * each check must come right after the call it verifies. The last test builds its own HTTPS server
 * that reuses the same handler.
 */
package js;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReqTest {
    /**
     * Compared byte for byte by the download and multipart tests, so these bytes are only ever
     * handled raw, never decoded as UTF-8 text.
     */
    static final byte[] NOT_UTF8 = {(byte) 0xff, 0, (byte) 0xc3, 0x28};
    static HttpServer server;
    static String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; each
     * holds only the most recent request.
     */
    static volatile String method, path;
    static volatile Headers headers;
    static volatile byte[] body;

    // Records the request, then answers by path.
    static void handle(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getRawPath();
        headers = ex.getRequestHeaders();
        // The request body is read fully before any reply is sent, so the POST, PUT and multipart
        // tests can inspect exactly what Req wrote.
        body = ex.getRequestBody().readAllBytes();
        byte[] out = "ok".getBytes(StandardCharsets.UTF_8);
        int code = 200;
        if (path.equals("/text")) {
            ex.getResponseHeaders().add("Tag", "yes");
            out = "a\r\nb\r\n".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/bytes")) {
            out = NOT_UTF8;
        } else if (path.equals("/missing")) {
            code = 404;
            out = "gone".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/empty")) {
            // A length of -1 tells HttpServer there is no response body, so Req gets an error
            // status with nothing to read.
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        } else if (path.equals("/moved")) {
            ex.getResponseHeaders().add("Location", "/text");
            // No body, only a Location header; the redirect test proves Req does not follow it
            // because the recorded path stays /moved.
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        // A fixed length equal to the byte count, so the 404 reply, for example, carries exactly
        // the 4 bytes of "gone".
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back afterwards to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ReqTest::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void getReturnsTextAndKeepsTheResponse() throws Exception {
        Req req = new Req();
        // The server sends CRLF line ends, including a trailing one; Req's text result uses LF, so
        // "a\r\nb\r\n" becomes "a\nb\n".
        assertEquals("a\nb\n", req.get(base + "/text"));
        assertEquals(200, req.getResCode());
        assertEquals("OK", req.getResMessage());
        assertEquals("yes", req.getResHeaders().get("Tag").get(0));
        assertFalse(req.failed());
        // A raw space in the URL reaches the server percent-encoded, as the recorded raw path
        // shows.
        req.get(base + "/a b");
        assertEquals("/a%20b", path);
    }

    @Test
    void getBytesReturnsTheExactBytes() throws Exception {
        assertArrayEquals(NOT_UTF8, new Req().getBytes(base + "/bytes"));
    }

    @Test
    void deleteSendsDelete() throws Exception {
        // The server's body is "ok" with no newline, yet Req's text result ends with one.
        assertEquals("ok\n", new Req().delete(base + "/item"));
        assertEquals("DELETE", method);
    }

    @Test
    void postAndPutSendTheBodyAndContentType() throws Exception {
        Req req = new Req();
        // The non-ASCII character checks that the body is sent as UTF-8.
        req.post(base + "/post", "{\"a\":\"é\"}", "application/json");
        assertEquals("POST", method);
        assertEquals("application/json", headers.getFirst("Content-Type"));
        assertEquals("{\"a\":\"é\"}", new String(body, StandardCharsets.UTF_8));
        // request with an explicit method covers PUT, with the same body and Content-Type handling
        // as post.
        req.request(base + "/put", "PUT", "x=1", "text/plain");
        assertEquals("PUT", method);
        assertEquals("text/plain", headers.getFirst("Content-Type"));
        assertEquals("x=1", new String(body, StandardCharsets.UTF_8));
    }

    @Test
    void multipartPostSendsTheFile(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("f.bin"), NOT_UTF8);
        new Req().post(base + "/upload", file.toFile(), "f.bin", "upload");
        assertEquals("POST", method);
        // The boundary is fixed, so the expected multipart body below can be spelled out
        // literally.
        assertEquals("multipart/form-data;boundary=*****", headers.getFirst("Content-Type"));
        // ISO-8859-1 maps each byte to one char, so this comparison is exact even for bytes that
        // are not valid UTF-8.
        String sent = new String(body, StandardCharsets.ISO_8859_1);
        String data = new String(NOT_UTF8, StandardCharsets.ISO_8859_1);
        assertEquals("--*****\r\nContent-Disposition: form-data; name=\"upload\";filename=\"f.bin\"\r\n\r\n"
                + data + "\r\n--*****--\r\n", sent);
    }

    @Test
    void errorStatusFailsAndRedirectIsNotFollowed() throws Exception {
        Req req = new Req();
        // An error status still yields its body as text, with failed() set.
        assertEquals("gone\n", req.get(base + "/missing"));
        assertTrue(req.failed());
        assertEquals(404, req.getResCode());
        assertArrayEquals("gone".getBytes(StandardCharsets.UTF_8), req.getBytes(base + "/missing"));
        assertTrue(req.failed());
        assertEquals("", req.get(base + "/empty"));
        assertEquals(500, req.getResCode());
        assertTrue(req.failed());
        assertEquals(0, req.getBytes(base + "/empty").length);
        assertTrue(req.failed());
        // failed() reflects only the latest request: a 200 clears it again.
        req.get(base + "/ok");
        assertFalse(req.failed());
        // A 302 is neither followed nor counted as a failure, and with no body the text is empty.
        assertEquals("", req.get(base + "/moved"));
        assertEquals(302, req.getResCode());
        assertFalse(req.failed());
        assertEquals("/moved", path);
    }

    @Test
    void sendsAndResetsHeaders() throws Exception {
        // The constructor string becomes a Basic Authorization header, and the setters return the
        // Req so they can be chained.
        Req req = new Req("user:password").setCookies("c=1").setApiKey("key").setXcsrf("token");
        req.setReqHeaders(Map.of("X-Custom", "1", "User-Agent", "mine"));
        req.get(base + "/h");
        assertEquals("Basic dXNlcjpwYXNzd29yZA==", headers.getFirst("Authorization"));
        assertEquals("c=1", headers.getFirst("Cookie"));
        assertEquals("key", headers.getFirst("x-api-key"));
        assertEquals("token", headers.getFirst("X-CSRF-TOKEN"));
        assertEquals("1", headers.getFirst("X-Custom"));
        // A User-Agent from the map does not replace Req's own, which still starts with its fixed
        // prefix.
        assertTrue(headers.getFirst("User-Agent").startsWith("Mozilla/5.0"));
        // The resets chain too, and the next request must omit every header they cleared.
        req.resetCookies().resetApiKey().resetXcsrf().resetReqHeaders();
        req.get(base + "/h");
        for (String name : new String[] {"Cookie", "x-api-key", "X-CSRF-TOKEN", "X-Custom"})
            assertNull(headers.getFirst(name), name);
    }

    @Test
    void unsupportedMethodThrows() {
        // PATCH is not accepted as a method and surfaces as ProtocolException.
        assertThrows(ProtocolException.class, () -> new Req().request(base + "/", "PATCH"));
    }

    @Test
    void loggingPrintsOnlyWhenOn() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped so Req's logging can be captured; the finally block restores it
        // even when an assertion fails.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            new Req(true).post(base + "/log", "hello", "text/plain");
            // With logging on, the sent body and then the status line are each printed
            // tab-indented; CRLF is folded to LF so the check holds with any platform line
            // separator.
            assertEquals("\thello\n\t200 OK\n", out.toString(StandardCharsets.UTF_8).replace("\r\n", "\n"));
            out.reset();
            new Req().post(base + "/log", "hello", "text/plain");
            // Both the no-argument constructor and an explicit false must stay silent.
            new Req(false).getBytes(base + "/bytes");
            assertEquals("", out.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(old);
        }
    }

    @Test
    void disableSSLInstallsTheDefaultTrustStore(@TempDir Path dir) throws Exception {
        String keystore = dir.resolve("server.p12").toString();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are needed, because the server presents its certificate and does not
        // check clients.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ReqTest::handle);
        https.start();
        try {
            // The default factory is fixed before the trust store is named, so only disableSSL
            // can make the request trust the server.
            HttpsURLConnection.getDefaultSSLSocketFactory();
            System.setProperty("javax.net.ssl.trustStore", keystore);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            Req.disableSSL();
            Req req = new Req();
            // The server's certificate is trusted only through the trust store named above, so
            // this succeeds only after disableSSL has run.
            assertEquals("ok\n", req.get("https://127.0.0.1:" + https.getAddress().getPort() + "/s"));
            assertFalse(req.failed());
        } finally {
            https.stop(0);
            // The properties are cleared so later code in the same JVM does not see this temporary
            // trust store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
