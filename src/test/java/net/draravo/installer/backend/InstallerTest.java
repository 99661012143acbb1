package net.draravo.installer.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.draravo.installer.StubServer;
import net.draravo.installer.data.Addon;

import org.junit.Before;
import org.junit.Test;

public class InstallerTest {

  private final List<String> errors = new ArrayList<>();
  private final List<Integer> progress = new ArrayList<>();
  private final Installer installer = new Installer(new StatusHandler() {

    @Override
    public void initProgress(int percent) {
    }

    @Override
    public void handleProgress(int percent, String status) {
      progress.add(percent);
    }

    @Override
    public void handleError(String message) {
      errors.add(message);
    }
  });

  @Before
  public void startStubServer() throws Exception {
    StubServer.start();
  }

  @Test
  public void initLoadsCompleteVersionsAndShownAddons() {
    installer.init();

    // 1.16.5 lacks mcUrl and forge and is skipped; the hidden addon is left out.
    assertEquals(Set.of("1.8.9", "1.12.2"), installer.getVersions().keySet());
    assertEquals("http://mc-client.example/1.12.2/client.jar",
        installer.getLabyModVersionFor("1.12.2").getMcUrl());
    Set<String> addons = new TreeSet<>();
    for (Addon addon : installer.getAddons()) {
      addons.add(addon.getMcMajorVersion() + " " + addon.getName() + " " + addon.isIncludeInJar());
    }
    assertEquals(Set.of("18 Damage Indicator true", "18 Voice Chat false", "112 Item Physics true",
        "112 Minimap false"), addons);
    assertTrue(errors.isEmpty());
  }

  @Test
  public void initReportsAnUnreachableServer() {
    String port = System.getProperty("http.proxyPort");
    System.setProperty("http.proxyPort", "1");
    try {
      installer.init();
    } finally {
      System.setProperty("http.proxyPort", port);
    }

    assertTrue(errors.get(0), errors.get(0).startsWith("Failed getting latest versions!"));
    assertTrue(installer.getVersions().isEmpty());
  }
}
