/*
 * Runs the Installer end to end against the StubServer. Before each test, user.home is pointed at
 * a fresh temporary folder, so the game folder resolves inside it. Each test then calls init() and
 * usually install(). Percentages and error messages are recorded through the StatusHandler, and
 * the results on disk are checked with find (one file by path suffix) and entries (file names in a
 * jar). After each test, user.home is set back.
 */
package net.draravo.installer.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.draravo.installer.StubServer;
import net.draravo.installer.data.Addon;
import net.draravo.installer.data.Version;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerTest {

  /**
   * Every message passed to handleError, in order; most tests require it to be empty or check its
   * first entry.
   */
  private final List<String> errors = new ArrayList<>();
  /**
   * Only the percents are kept; a 100 among them is taken as a finished install.
   */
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

  private final String userHome = System.getProperty("user.home");

  @Rule
  public TemporaryFolder home = new TemporaryFolder();
  private Path minecraft;

  @Before
  public void startStubServer() throws Exception {
    StubServer.start();
    System.setProperty("user.home", home.getRoot().getPath());
    // Matches the path getWorkingDirectory builds in its default branch, user.home plus
    // .minecraft.
    minecraft = home.getRoot().toPath().resolve(".minecraft");
  }

  @After
  public void restoreUserHome() {
    System.setProperty("user.home", userHome);
  }

  @Test
  public void initLoadsCompleteVersionsAndShownAddons() {
    installer.init();

    // 1.16.5 lacks mcUrl and forge and is skipped; the hidden addon is left out.
    assertEquals(Set.of("1.8.9", "1.12.2"), installer.getVersions().keySet());
    assertEquals("https://mc-client.example/1.12.2/client.jar",
        installer.getLabyModVersionFor("1.12.2").getMcUrl());
    // The TreeSet holds strings of the form "major name includeInJar". Set equality ignores order,
    // so only the contents are compared.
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
    String port = System.getProperty("https.proxyPort");
    // With the proxy port set to 1, init cannot reach the StubServer; finally restores the port so
    // later tests in this JVM still reach it.
    System.setProperty("https.proxyPort", "1");
    try {
      installer.init();
    } finally {
      System.setProperty("https.proxyPort", port);
    }

    // The error text is also the assertion message, so a failure shows what was reported instead.
    assertTrue(errors.get(0), errors.get(0).startsWith("Failed getting latest versions!"));
    assertTrue(installer.getVersions().isEmpty());
  }

  @Test
  public void vanillaInstallAddsAVersionOfItsOwn() throws Exception {
    Files.createDirectories(minecraft);
    // A launcher_profiles.json is written before install. Its selectedProfile and the new
    // profile's base64 PNG icon are checked afterwards.
    Files.writeString(minecraft.resolve("launcher_profiles.json"),
        "{\"profiles\": {}, \"launcherVersion\": {\"profilesFormat\": 2}}");
    installer.init();
    // false asks for the vanilla install, not the Forge one.
    installer.install(installer.getLabyModVersionFor("1.8.9"), false);

    assertTrue(errors.toString(), errors.isEmpty());
    assertTrue(progress.contains(100));
    // find requires exactly one match. The folder of that jar is the version id, which the json id
    // and the profile key must equal.
    Path versionJar = find("-1.8.9.jar");
    String versionName = versionJar.getParent().getFileName().toString();
    // The jar holds the vanilla class plus Damage Indicator, the 1.8 addon with includeInJar true;
    // Voice Chat has it false and is expected in addons-1.8 instead.
    assertEquals(Set.of("net/minecraft/client/main/Main-1.8.9.txt",
        "addons/damageindicator/Addon.txt"), entries(versionJar));

    JsonObject json = JsonParser.parseString(Files.readString(find("-1.8.9.json"))).getAsJsonObject();
    assertEquals(versionName, json.get("id").getAsString());
    assertEquals("net.minecraft.launchwrapper.Launch", json.get("mainClass").getAsString());
    assertTrue(json.get("minecraftArguments").getAsString().contains(" --tweakClass "));
    assertFalse(json.has("downloads"));
    assertTrue(json.get("libraries").toString().contains("\"net.minecraft:launchwrapper:1.7\""));
    // The library must appear in group:name:version form, net.minecraft:launchwrapper:1.7, and
    // never with launchwrapper as part of the group.
    assertFalse(json.get("libraries").toString().contains("net.minecraft.launchwrapper:"));

    assertEquals(Set.of("net/draravo/mod/Mod-1.8.9.txt"), entries(find("_1.8.9.jar")));
    JsonObject profiles = JsonParser.parseString(
        Files.readString(minecraft.resolve("launcher_profiles.json"))).getAsJsonObject();
    assertEquals(versionName, profiles.get("selectedProfile").getAsString());
    assertTrue(profiles.getAsJsonObject("profiles").getAsJsonObject(versionName).get("icon")
        .getAsString().startsWith("data:image/png;base64,"));
    assertEquals(Set.of("addons/voicechat/Addon.txt"), entries(find("/addons-1.8/Voice Chat.jar")));
  }

  @Test
  public void forgeInstallPutsTheModAndAddonsIntoMods() throws Exception {
    // The Forge version folder exists before install(…, true) runs.
    Files.createDirectories(minecraft.resolve("versions/1.12.2-forge1.12.2-14.23.5.2859"));
    installer.init();
    installer.install(installer.getLabyModVersionFor("1.12.2"), true);

    assertTrue(errors.toString(), errors.isEmpty());
    assertTrue(progress.contains(100));
    Set<Set<String>> mods = new HashSet<>();
    for (File mod : minecraft.resolve("mods").toFile().listFiles()) {
      mods.add(entries(mod.toPath()));
    }
    // Each mod is compared by its jar contents, so the file names in mods don't matter. Minimap,
    // with includeInJar false, goes to addons-1.12 instead.
    assertEquals(Set.of(Set.of("net/draravo/mod/Mod-1.12.2.txt"),
        Set.of("addons/itemphysics/Addon.txt")), mods);
    assertEquals(Set.of("addons/minimap/Addon.txt"), entries(find("/addons-1.12/Minimap.jar")));
  }

  @Test
  public void localAddonIsInstalledWithTheOthers() throws Exception {
    File localFile = home.newFile("extra.jar");
    Files.write(localFile.toPath(), new byte[] {1, 2, 3});
    installer.init();
    // Arguments in order: random uuid, name, version 1, random hash, no author, enabled, not
    // included in the jar, the local file, and no major version.
    installer.getAddons().add(new Addon(UUID.randomUUID(), localFile.getName(), 1,
        UUID.randomUUID().toString(), null, true, false, localFile, null));
    installer.install(installer.getLabyModVersionFor("1.8.9"), false);

    assertTrue(errors.toString(), errors.isEmpty());
    File[] addons = find("/addons-1.8/Voice Chat.jar").getParent().toFile()
        .listFiles(addon -> !addon.getName().equals("Voice Chat.jar"));
    assertEquals(1, addons.length);
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(addons[0].toPath()));
  }

  @Test
  public void brokenAddonJarStopsTheVanillaInstall() throws Exception {
    File brokenFile = home.newFile("broken.jar");
    Files.writeString(brokenFile.toPath(), "broken");
    installer.init();
    // Here includeInJar is true, so the file holding the text "broken" has to be read as a jar,
    // and the install stops with that error before 100.
    installer.getAddons().add(new Addon(UUID.randomUUID(), brokenFile.getName(), 1,
        UUID.randomUUID().toString(), null, true, true, brokenFile, null));
    installer.install(installer.getLabyModVersionFor("1.8.9"), false);

    assertTrue(errors.toString(), errors.get(0).startsWith("Error while installing broken.jar"));
    assertFalse(progress.contains(100));
  }

  @Test
  public void brokenVanillaJarIsDownloadedAgain() throws Exception {
    Path vanilla = Files.createDirectories(minecraft.resolve("versions/1.8.9"));
    Files.copy(Path.of("stubs/files/dl.mod-downloads.example/latest/install/json/1.8.9.json"),
        vanilla.resolve("1.8.9.json"));
    // The vanilla json is in place, but the jar holds only text. The test then expects the real
    // jar in its place after install, and expects the version jar to contain its class.
    Files.writeString(vanilla.resolve("1.8.9.jar"), "broken");
    installer.init();
    installer.install(installer.getLabyModVersionFor("1.8.9"), false);

    assertTrue(errors.toString(), errors.isEmpty());
    assertTrue(progress.contains(100));
    assertEquals(Set.of("net/minecraft/client/main/Main-1.8.9.txt"),
        entries(vanilla.resolve("1.8.9.jar")));
    assertTrue(entries(find("-1.8.9.jar")).contains("net/minecraft/client/main/Main-1.8.9.txt"));
  }

  @Test
  public void failedModDownloadIsReported() {
    installer.init();
    Version version = installer.getLabyModVersionFor("1.8.9");
    // This URL has no file behind it, so the StubServer answers 404 and the mod download fails.
    version.setUrl("https://dl.mod-downloads.example/latest/mod/missing.jar");
    installer.install(version, false);

    assertTrue(errors.toString(), errors.get(0).startsWith("Couldn't install mod!"));
    assertFalse(progress.contains(100));
  }

  /**
   * The one file under the Minecraft folder whose path ends with the suffix.
   */
  private Path find(String suffix) throws IOException {
    // Files.walk keeps directories open, so the stream is closed by try-with-resources.
    try (Stream<Path> files = Files.walk(minecraft)) {
      List<Path> found = files.filter(file -> file.toString().endsWith(suffix))
          .collect(Collectors.toList());
      assertEquals(suffix, 1, found.size());
      return found.get(0);
    }
  }

  /**
   * The names of the files (not folders) in a jar.
   */
  private static Set<String> entries(Path jar) throws IOException {
    try (JarFile jarFile = new JarFile(jar.toFile())) {
      // Directory entries are dropped, so only file names are compared.
      return jarFile.stream().filter(entry -> !entry.isDirectory()).map(entry -> entry.getName())
          .collect(Collectors.toSet());
    }
  }
}
