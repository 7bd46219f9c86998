package com.company.product.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.context.ApplicationContext;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;

/**
 * The product as its installation runs it, started once for all the tests of the run: Bootstrap.main in a fresh installation folder
 * (the tests' working directory), with the emulated plugins; tests call its facades through the Ext Direct router over HTTPS.
 */
public final class RunningProduct {

    private static int port;
    private static HttpClient client;

    private RunningProduct() {
    }

    /**
     * Starts the product unless it runs already, and answers with a client that has no session yet.
     */
    public static synchronized HttpClient start() throws Exception {
        if (client == null) {
            launch();
        }
        return newClient();
    }

    private static void launch() throws Exception {
        Path home = Path.of("").toAbsolutePath();
        Path dist = Path.of(System.getProperty("product.dist"));
        // a new installation each run: the settings and database of an earlier run go
        try (Stream<Path> files = Files.exists(home.resolve("userdata")) ? Files.walk(home.resolve("userdata")) : Stream.empty()) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        try (Stream<Path> files = Files.walk(dist)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = home.resolve(dist.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // the web server configuration of 11.1 (its secure connector's attributes), which the start upgrades and serves
        Path server = home.resolve("tomcat/conf/server-linux.xml");
        Files.writeString(server, Files.readString(server).replaceFirst("(?s)sslEnabledProtocols.*</Connector>", "sslEnabledProtocols=\"TLSv1.2,TLSv1.3\" "
            + "keystoreFile=\"cert/.keystore\" keystorePass=\"product_2011!\" clientAuth=\"false\">\n        </Connector>"));
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(home.resolve("userdata/config.properties"), "webui.port=" + port + "\n", StandardOpenOption.APPEND);
        File keystore = home.resolve("tomcat/cert/.keystore").toFile();
        keystore.getParentFile().mkdirs();
        keystore.delete();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "tomcat",
            "-keyalg", "RSA", "-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", "product_2011!", "-keypass", "product_2011!", "-dname", "CN=localhost", "-validity", "2")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);

        Thread main = new Thread(() -> Bootstrap.main(new String[0]), "bootstrap");
        main.start();
        main.join(TimeUnit.MINUTES.toMillis(5));
        assertNotNull(Bootstrap.getCatalina());
        assertEquals(null, Bootstrap.retrieveStartupException());
        client = newClient();
    }

    private static HttpClient newClient() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                // no client certificates
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // the test trusts the key it made for the server
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
        return HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(30)).build();
    }

    /**
     * The address of a path of the running product.
     */
    public static URI uri(String path) {
        return URI.create("https://localhost:" + port + path);
    }

    /**
     * Calls a method of a facade through the router in the session of the client; data is the JSON of the argument array, or null.
     */
    public static String call(HttpClient session, String action, String method, String data) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/c/router"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"action\":\"" + action + "\",\"method\":\"" + method + "\",\"data\":" + data
                + ",\"type\":\"rpc\",\"tid\":1}"))
            .build();
        HttpResponse<String> response = session.send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Creates a local repository of the given name and folder on the onboard transporter, once the transporter takes it, and answers
     * its id when it is attached.
     */
    public static String createLocalRepository(HttpClient session, String name, String path) throws Exception {
        return createLocalRepository(session, name, path, "FOREVER_INCREMENTAL");
    }

    /**
     * As above, with the given data storage type (FOREVER_INCREMENTAL, INCREMENTAL_WITH_FULL_BACKUPS).
     */
    public static String createLocalRepository(HttpClient session, String name, String path, String dataStorageType) throws Exception {
        String repo = "[{\"type\":\"LOCAL\",\"name\":\"" + name + "\",\"description\":\"\",\"repositoryType\":\"NORMAL\",\"path\":\"" + path
            + "\",\"transporterId\":1,\"dataStorageType\":\"" + dataStorageType + "\",\"compression\":\"FAST\",\"encryption\":false}]";
        String created = call(session, "BackupManagement", "create", repo);
        for (int i = 0; i < 30 && created.contains("\"type\":\"exception\""); i++) {
            Thread.sleep(2000);
            created = call(session, "BackupManagement", "create", repo);
        }
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(created);
        assertTrue(id.find(), created);
        String answer = "";
        for (int i = 0; i < 60 && !answer.contains("\"attached\":true"); i++) {
            answer = call(session, "BackupManagement", "getBackupRepository", "[" + id.group(1) + "]");
            Thread.sleep(1000);
        }
        assertTrue(answer.contains("\"attached\":true"), answer);
        return id.group(1);
    }

    /**
     * Calls a method of a facade as the browser's upload form does: data is the JSON array of the other arguments, the file the File
     * argument; answers with the raw JSON answer.
     */
    public static String upload(HttpClient session, String action, String method, String data, String fileName, byte[] content)
        throws Exception {
        return upload(session, action, method, data, new String[] {fileName}, new byte[][] {content});
    }

    /**
     * As the upload form with several files, in order.
     */
    public static String upload(HttpClient session, String action, String method, String data, String[] fileNames, byte[][] contents)
        throws Exception {
        String boundary = "----boundary" + System.nanoTime();
        StringBuilder fields = new StringBuilder();
        for (String[] field : new String[][] {{"extAction", action}, {"extMethod", method}, {"extTID", "1"}, {"extUpload", "false"},
            {"extData", data}}) {
            fields.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n")
                .append(field[1]).append("\r\n");
        }
        java.util.List<HttpRequest.BodyPublisher> parts = new java.util.ArrayList<>();
        for (int i = 0; i < fileNames.length; i++) {
            fields.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file").append(i).append("\"; filename=\"")
                .append(fileNames[i]).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            parts.add(HttpRequest.BodyPublishers.ofByteArray(fields.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            parts.add(HttpRequest.BodyPublishers.ofByteArray(contents[i]));
            fields.setLength(0);
            fields.append("\r\n");
        }
        parts.add(HttpRequest.BodyPublishers.ofByteArray((fields + "--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/c/router"))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.concat(parts.toArray(new HttpRequest.BodyPublisher[0])))
            .build();
        HttpResponse<String> response = session.send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * The root Spring context of the running product (its services), for tests that begin behind the facades.
     */
    public static ApplicationContext context() throws Exception {
        start();
        java.lang.reflect.Field root = Bootstrap.class.getDeclaredField("ctxRoot");
        root.setAccessible(true);
        return (ApplicationContext) root.get(null);
    }

    /**
     * A new session in which the built-in administrator has logged in.
     */
    public static HttpClient admin() throws Exception {
        HttpClient session = start();
        // an export, import or database switch that an earlier test began may still hold the master tenant disabled
        for (int i = 0; i < 240 && !MultitenancyInfoService.isMasterTenantEnabled(); i++) {
            Thread.sleep(500);
        }
        String answer = call(session, "AuthenticationManagement", "login", "[\"admin\",\"\",false]");
        assertTrue(answer.contains("\"result\":true"), answer);
        return session;
    }

    /**
     * Takes one message as an SMTP server does, and answers with the recipients and what the DATA command carried (soft line breaks joined).
     */
    public static String receiveMail(ServerSocket sink) {
        StringBuilder data = new StringBuilder();
        try (Socket socket = sink.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            socket.setSoTimeout(60000);
            out.print("220 localhost\r\n");
            out.flush();
            for (String line = in.readLine(); line != null && !line.equalsIgnoreCase("QUIT"); line = in.readLine()) {
                if (line.equalsIgnoreCase("DATA")) {
                    out.print("354 go on\r\n");
                    out.flush();
                    for (String text = in.readLine(); text != null && !text.equals("."); text = in.readLine()) {
                        data.append(text).append("\r\n");
                    }
                }
                data.append(line.toUpperCase().startsWith("RCPT") ? line + "\r\n" : "");
                out.print(line.toUpperCase().startsWith("EHLO") ? "250-localhost\r\n250 OK\r\n" : "250 OK\r\n");
                out.flush();
            }
            out.print("221 bye\r\n");
        } catch (Exception e) {
            data.append(e);
        }
        return data.toString().replace("=\r\n", "");
    }
}
