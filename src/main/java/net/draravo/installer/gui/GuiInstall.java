/*
 * Shows install progress and runs the install itself. init starts two threads. One runs the
 * installer with the version and Forge choice held by the singleton. The other moves the progress
 * bar up by one point every 10 ms until it reaches currentPercent, so jumps in progress appear as
 * a smooth fill. handleProgress receives the progress reports and ends the program once the
 * install reaches 100.
 */
package net.draravo.installer.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import net.draravo.installer.LabyModInstaller;
import net.draravo.installer.data.Version;

public class GuiInstall extends GuiFrame {

  private JProgressBar progressBar;
  private JLabel labelStatus;
  private JButton button;

  /**
   * The target value that the update thread moves the bar toward. It is set only by
   * handleProgress.
   */
  private int currentPercent = 0;

  public GuiInstall(GuiFrame guiAddons) {
    super(guiAddons);
  }

  @Override
  public String getWindowTitle() {
    return "Installing LabyMod..";
  }

  @Override
  public void init(boolean centerFrame) {
    super.init(centerFrame);

    this.progressBar = new JProgressBar();
    this.progressBar.setBounds(10, 11, 314, 21);
    this.progressBar.setForeground(new Color(255, 204, 102));
    this.progressBar.setValue(0);
    this.progressBar.setStringPainted(true);
    getContentPane().add(this.progressBar);

    this.labelStatus = new JLabel("Prepare installation..");
    this.labelStatus.setBounds(10, 35, 314, 19);
    getContentPane().add(this.labelStatus);

    this.button = new JButton("Cancel");
    this.button.setBounds(235, 62, 89, 23);
    getContentPane().add(this.button);

    this.button.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Ends the whole JVM, including the install thread, wherever it has got to.
        System.exit(0);
      }
    });

    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        LabyModInstaller.getInstance().getInstaller()
            .install(LabyModInstaller.getInstance().getVersionToInstall(),
                LabyModInstaller.getInstance().isInstallForgeVersion());
      }
    });
    thread.start();


    Thread update = new Thread(new Runnable() {

      @Override
      public void run() {
        // Never stops on its own and only rises. Example: with the target at 40 and the bar at 30,
        // it takes ten ticks, about 100 ms. The thread ends only when the process exits.
        while (true) {
          if (GuiInstall.this.currentPercent > GuiInstall.this.progressBar.getValue()) {
            GuiInstall.this.progressBar.setValue(GuiInstall.this.progressBar.getValue() + 1);
          }

          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    });
    update.start();
  }

  /**
   * A percent of -1 changes only the status text and keeps the current target.
   */
  public void handleProgress(int percent, String status) {
    if (percent != -1) {
      this.currentPercent = percent;
    }

    if (percent == 100) {
      this.button.setText("Done");

      Version version = LabyModInstaller.getInstance().getVersionToInstall();
      boolean forge = LabyModInstaller.getInstance().isInstallForgeVersion();

      JOptionPane.showMessageDialog(getFrame(),
          "LabyMod is successfully installed!" + "\n" + version.buildName(forge), "LabyMod Installer",
          JOptionPane.INFORMATION_MESSAGE,
          new ImageIcon(Toolkit.getDefaultToolkit()
              .getImage(GuiFrame.class.getResource("/assets/icons/default_icon.png"))));
      // The program exits here, so at 100 the status label is never updated.
      System.exit(0);
    }

    this.labelStatus.setText(status);
  }

  @Override
  public Dimension getSize() {
    return new Dimension(350, 135);
  }

}
