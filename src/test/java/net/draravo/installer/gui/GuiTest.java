/*
 * Before each test, LabyModInstaller.main runs against the StubServer, so every test gets a new
 * installer that replaces the static instance, has loaded its data, and shows the version screen.
 * Tests change the Swing components inside invokeAndWait, so listeners run on the event thread and
 * finish before the assertions. Components are found by walking GuiFrame.getFrame()'s content pane
 * with find, and buttons are matched by their exact text.
 */
package net.draravo.installer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.draravo.installer.LabyModInstaller;
import net.draravo.installer.StubServer;
import net.draravo.installer.data.Addon;

import org.junit.Before;
import org.junit.Test;

/**
 * Starts the program as a user does (against the stub server) and works its screens. Needs a
 * display, such as Xvfb.
 */
public class GuiTest {

  @Before
  public void startProgram() throws Exception {
    StubServer.start();
    LabyModInstaller.main(new String[0]);
  }

  @Test
  public void versionScreenStoresTheChoice() throws Exception {
    SwingUtilities.invokeAndWait(() -> chooseVersion("1.12.2", "Forge"));

    LabyModInstaller main = LabyModInstaller.getInstance();
    assertEquals("1.12.2", main.getVersionToInstall().getMcVersion());
    assertTrue(main.isInstallForgeVersion());
    // The first text field of the version screen shows the chosen build name.
    assertEquals("LabyMod v3.9.2 for Forge 1.12.2",
        find(GuiFrame.getFrame().getContentPane(), JTextField.class).get(0).getText());
  }

  @Test
  public void addonsScreenShowsTheChosenMajorVersion() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      chooseVersion("1.8.9", "Vanilla");
      button("Next").doClick();
    });

    List<String> labels = new ArrayList<>();
    for (JCheckBox checkBox : find(GuiFrame.getFrame().getContentPane(), JCheckBox.class)) {
      labels.add(checkBox.getText());
    }
    // Only the addons of major version 1.8 are listed, in this order.
    assertEquals(List.of("Damage Indicator", "Voice Chat"), labels);

    SwingUtilities.invokeAndWait(() -> button("Voice Chat").doClick());
    for (Addon addon : LabyModInstaller.getInstance().getInstaller().getAddons()) {
      // Clicking the Voice Chat check box is expected to clear its enabled flag, while every other
      // addon stays enabled; the addon name is the failure message.
      assertEquals(addon.getName(), !addon.getName().equals("Voice Chat"), addon.isEnabled());
    }
  }

  @Test
  public void nextWithNoVersionsStaysOnTheVersionScreen() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      LabyModInstaller.getInstance().getInstaller().getVersions().clear();
      LabyModInstaller.getInstance().displayFrame(new GuiMCVersions(null));
      button("Next").doClick();
    });

    // A title that has not changed shows that Next with an empty versions map kept the version
    // screen open.
    assertEquals("LabyMod - Select minecraft version", GuiFrame.getFrame().getTitle());
    assertNotNull(LabyModInstaller.getInstance().getVersionToInstall());
  }

  private void chooseVersion(String mcVersion, String type) {
    // This relies on the order of the components: the first drop-down holds the version and the
    // second the type.
    List<JComboBox> dropdowns = find(GuiFrame.getFrame().getContentPane(), JComboBox.class);
    dropdowns.get(0).setSelectedItem(mcVersion);
    dropdowns.get(1).setSelectedItem(type);
  }

  private AbstractButton button(String text) {
    for (AbstractButton button : find(GuiFrame.getFrame().getContentPane(), AbstractButton.class)) {
      if (button.getText().equals(text)) {
        return button;
      }
    }
    throw new AssertionError("no button " + text);
  }

  /**
   * The search is depth first, in component order. A component that matches is added but not
   * searched into.
   */
  private static <T> List<T> find(Container container, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      } else if (component instanceof Container) {
        found.addAll(find((Container) component, type));
      }
    }
    return found;
  }
}
