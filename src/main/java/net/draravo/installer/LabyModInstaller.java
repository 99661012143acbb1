package net.draravo.installer;

import javax.swing.JOptionPane;

import lombok.Getter;
import lombok.Setter;

import net.draravo.installer.backend.Installer;
import net.draravo.installer.backend.StatusHandler;
import net.draravo.installer.data.Version;
import net.draravo.installer.gui.GuiFrame;
import net.draravo.installer.gui.GuiInstall;
import net.draravo.installer.gui.GuiMCVersions;
import net.draravo.installer.gui.GuiSplashScreen;

/**
 * Main class. Loads the versions and addons behind the splash screen, then opens the version
 * screen. Holds the choice made on the screens.
 */
public class LabyModInstaller {

  @Getter
  private static LabyModInstaller instance;

  private final GuiSplashScreen splashScreen = new GuiSplashScreen();
  @Getter
  private final Installer installer;
  private GuiFrame currentFrame;

  @Getter
  @Setter
  private Version versionToInstall;
  @Getter
  @Setter
  private boolean installForgeVersion;

  public LabyModInstaller() {
    instance = this;
    this.installer = new Installer(new StatusHandler() {

      @Override
      public void initProgress(int percent) {
        splashScreen.updateProgress(percent);
      }

      @Override
      public void handleProgress(int percent, String status) {
        if (currentFrame instanceof GuiInstall) {
          ((GuiInstall) currentFrame).handleProgress(percent, status);
        }
      }

      @Override
      public void handleError(String message) {
        JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
      }
    });
  }

  public static void main(String[] args) {
    LabyModInstaller labyModInstaller = new LabyModInstaller();
    labyModInstaller.splashScreen.start();
    labyModInstaller.installer.init();
    labyModInstaller.displayFrame(new GuiMCVersions(null));
  }

  /**
   * Makes the frame the current one and opens it. Only the first frame is centred.
   */
  public void displayFrame(GuiFrame frame) {
    boolean firstFrame = this.currentFrame == null;
    this.currentFrame = frame;
    frame.openFrame(firstFrame);
  }
}
