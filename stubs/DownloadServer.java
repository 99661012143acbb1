// Stand-in for the download servers that the installer fetches from (the mod's download server
// and the Minecraft and Forge file hosts), which can't be reached here. JDK only.
// Start: java stubs/DownloadServer.java PORT (from the project folder), then run the installer with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// A request for http://HOST/PATH is answered with the file stubs/files/HOST/PATH, and where the
// query holds file=NAME, with stubs/files/HOST/PATH/NAME; 404 where there is no such file.
// A Forge installer (a path ending in -installer.jar) with no such file is answered with a runnable
// jar of ForgeInstaller below, built at start.

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class DownloadServer {

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    Path root = Path.of("stubs", "files");
    byte[] forgeInstaller = forgeInstallerJar();

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      URI uri = exchange.getRequestURI();
      String host = uri.getHost() != null ? uri.getHost()
          : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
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
    System.out.println("Download server stand-in listening on 127.0.0.1:" + port);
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
