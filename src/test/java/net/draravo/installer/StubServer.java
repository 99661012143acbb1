/*
 * StubServer.start() is synchronized and keeps the child's port in a static field, so at most one
 * server process runs per JVM, however many tests call it. The https proxy and trust store
 * properties are set again on every call. This undoes a test that changed them.
 */
package net.draravo.installer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts stubs/DownloadServer.java once as a child process, points the JVM's https proxy at it and
 * trusts its certificate.
 */
public class StubServer {

  /**
   * Zero until the first start, so it also serves as the flag for "already started".
   */
  private static int port;

  public static synchronized void start() throws Exception {
    if (port == 0) {
      // Port 0 lets the OS pick a free port. The socket closes at once so that the child process
      // can bind that port.
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
      Process process = new ProcessBuilder(
          new File(System.getProperty("java.home"), "bin/java").getPath(),
          "stubs/DownloadServer.java", String.valueOf(port)).inheritIO().start();
      // The shutdown hook stops the child when the test JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
      waitForPort(process);
    }
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(port));
    System.setProperty("javax.net.ssl.trustStore", "target/stub-server.p12");
    System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
  }

  private static void waitForPort(Process process) throws Exception {
    // Up to 300 tries, 100 ms apart, about 30 seconds in all; it gives up early if the process has
    // died.
    for (int i = 0; i < 300 && process.isAlive(); i++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException notYet) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("stub server did not start on port " + port);
  }
}
