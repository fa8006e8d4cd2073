/*
 * Stand-in for the vendor's update server: a JDK-only HTTPS server on 127.0.0.1:443 that serves
 * the files of one folder under /XML4MobileApk/ and, at /XML4MobileApk/ itself, an index page
 * with one href link per line. Its certificate is for updates.vendor.example (stubs/updates.p12);
 * the app's JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and the trust store settings
 * in pom.xml. It is not the real server.
 *
 * Run (as root, for port 443): java stubs/UpdateServer.java [folder]   (default stubs/XML4MobileApk)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static final String PATH = "/XML4MobileApk/";

    public static HttpsServer start(File dir, File keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, password.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, (HttpExchange ex) -> {
            String name = ex.getRequestURI().getPath().substring(PATH.length());
            byte[] body;
            if (name.isEmpty()) {
                StringBuilder index = new StringBuilder("<html><body>\n");
                String[] files = dir.list();
                Arrays.sort(files);
                for (String f : files) index.append("<a href=\"").append(f).append("\">").append(f).append("</a><br>\n");
                body = index.append("</body></html>\n").toString().getBytes("UTF-8");
            } else if (!name.contains("/") && new File(dir, name).isFile()) {
                body = Files.readAllBytes(new File(dir, name).toPath());
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/XML4MobileApk");
        start(dir, new File("stubs/updates.p12"), "updates");
        System.out.println("update server stand-in on https://updates.vendor.example" + PATH + " serving " + dir);
    }
}
