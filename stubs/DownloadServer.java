// Stand-in for the download servers that the installer fetches from (the mod's download server
// and the Minecraft and Forge file hosts), which can't be reached here. JDK only.
// Start: java stubs/DownloadServer.java PORT (from the project folder), then run the installer with
// -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT
// -Djavax.net.ssl.trustStore=target/stub-server.p12 -Djavax.net.ssl.trustStorePassword=stand-in
// PORT takes the proxy's CONNECT requests and passes them on to an https server with a certificate
// for the three hosts, made at start into target/stub-server.p12.
// A request for https://HOST/PATH is answered with the file stubs/files/HOST/PATH, and where the
// query holds file=NAME, with stubs/files/HOST/PATH/NAME; 404 where there is no such file.
// A Forge installer (a path ending in -installer.jar) with no such file is answered with a runnable
// jar of ForgeInstaller below, built at start.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DownloadServer {

  private static final String PASSWORD = "stand-in";

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    Path root = Path.of("stubs", "files");
    byte[] forgeInstaller = forgeInstallerJar();

    HttpsServer server =
        HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    server.createContext("/", exchange -> {
      URI uri = exchange.getRequestURI();
      String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
      Path file = root.resolve(host + uri.getPath());
      if (uri.getQuery() != null) {
        for (String param : uri.getQuery().split("&")) {
          if (param.startsWith("file=")) {
            file = file.resolve(param.substring("file=".length()));
          }
        }
      }

      byte[] body = null;
      if (Files.isRegularFile(file)) {
        body = Files.readAllBytes(file);
      } else if (uri.getPath().endsWith("-installer.jar")) {
        body = forgeInstaller;
      }
      System.out.println((body == null ? "404 " : "200 ") + uri);

      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();

    try (ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
      System.out.println("Download server stand-in listening on 127.0.0.1:" + port);
      while (true) {
        Socket client = proxy.accept();
        new Thread(() -> tunnel(client, server.getAddress())).start();
      }
    }
  }

  /**
   * Answers a CONNECT request with 200 and then passes the bytes both ways between the client and
   * the https server.
   */
  private static void tunnel(Socket client, InetSocketAddress httpsServer) {
    try (client; Socket server = new Socket(httpsServer.getAddress(), httpsServer.getPort())) {
      InputStream in = client.getInputStream();
      // The request head ends with an empty line: four line-break bytes in a row.
      for (int b, breaks = 0; breaks < 4 && (b = in.read()) != -1; ) {
        breaks = b == '\r' || b == '\n' ? breaks + 1 : 0;
      }
      client.getOutputStream().write(
          "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      new Thread(() -> {
        try {
          in.transferTo(server.getOutputStream());
          server.shutdownOutput();
        } catch (IOException closed) {
          // the other direction has ended the tunnel
        }
      }).start();
      server.getInputStream().transferTo(client.getOutputStream());
    } catch (IOException closed) {
      // the client or the server has gone
    }
  }

  /**
   * Makes a key and certificate for the hosts with keytool, and an SSL context that serves them.
   */
  private static SSLContext sslContext() throws Exception {
    Path keystore = Path.of("target", "stub-server.p12");
    Files.createDirectories(keystore.getParent());
    Files.deleteIfExists(keystore);
    Process keytool = new ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-keystore", keystore.toString(), "-storepass", PASSWORD, "-alias", "server",
        "-keyalg", "RSA", "-validity", "30", "-dname", "CN=Download server stand-in", "-ext",
        "SAN=dns:dl.mod-downloads.example,dns:mc-client.example,dns:forge-files.example")
        .inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool failed");
    }

    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    char[] password = PASSWORD.toCharArray();
    keys.init(KeyStore.getInstance(keystore.toFile(), password), password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    return context;
  }

  /**
   * Stand-in for the Forge installer, a host program that is not rebuilt here: it says what it is
   * and exits.
   */
  public static class ForgeInstaller {

    public static void main(String[] args) {
      System.out.println("Forge installer stand-in: nothing is installed.");
    }
  }

  private static byte[] forgeInstallerJar() throws IOException {
    String className = "DownloadServer$ForgeInstaller";
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, className);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JarOutputStream jar = new JarOutputStream(bytes, manifest);
        InputStream in = DownloadServer.class.getResourceAsStream(className + ".class")) {
      jar.putNextEntry(new JarEntry(className + ".class"));
      in.transferTo(jar);
    }
    return bytes.toByteArray();
  }
}
