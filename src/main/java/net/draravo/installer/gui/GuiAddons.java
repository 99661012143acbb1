/*
 * Builds the add-on selection screen on the shared window and lets the user turn each known add-on
 * on or off before installing. The add-on list belongs to the installer singleton. Checkbox
 * listeners change the enabled flag of those same add-on objects, so the later install step sees
 * each choice without copying anything. Add-ons tied to another Minecraft major version are
 * hidden. Files picked through the chooser are appended to the same list, and the screen is then
 * rebuilt so they show up.
 */
package net.draravo.installer.gui;

import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.draravo.installer.LabyModInstaller;
import net.draravo.installer.backend.Installer;
import net.draravo.installer.backend.InstallerUtils;
import net.draravo.installer.data.Addon;

public class GuiAddons extends GuiFrame {

  private JScrollPane scrollPane;

  public GuiAddons(GuiFrame lastFrame) {
    super(lastFrame);
    // The orientation is set on the content pane that every screen shares, not on a pane owned by
    // this screen.
    getContentPane().setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
  }

  @Override
  public String getWindowTitle() {
    return "Select addons";
  }

  @Override
  public void init(boolean centerFrame) {
    super.init(centerFrame);

    JButton buttonNext = new JButton("Install");
    buttonNext.setBounds(428, 302, 110, 35);
    getContentPane().add(buttonNext);

    buttonNext.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // The install screen keeps this screen as its previous frame.
        LabyModInstaller.getInstance().displayFrame(new GuiInstall(GuiAddons.this));
      }
    });


    JButton buttonBack = new JButton("Back");
    buttonBack.setBounds(10, 302, 110, 35);
    getContentPane().add(buttonBack);

    buttonBack.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        LabyModInstaller.getInstance().displayFrame(lastFrame);
      }
    });

    JButton buttonAddOtherFiles = new JButton("Add other files");
    buttonAddOtherFiles.setBounds(130, 302, 150, 35);
    getContentPane().add(buttonAddOtherFiles);

    buttonAddOtherFiles.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {

        // If the home folder has no Desktop folder, the chooser keeps its default start directory.
        File desktopFile = new File(System.getProperty("user.home") + "/Desktop");

        JFileChooser chooser = new JFileChooser();
        if (desktopFile.exists()) {
          chooser.setCurrentDirectory(desktopFile);
        }

        chooser.setDialogTitle("Add other mods");
        chooser.setFileFilter(new FileNameExtensionFilter("Mods (jar or zip file)", "zip", "jar"));
        chooser.setMultiSelectionEnabled(true);

        if (chooser.showOpenDialog(GuiAddons.getFrame()) == JFileChooser.APPROVE_OPTION) {
          for (File mod : chooser.getSelectedFiles()) {
            // Each picked file becomes a new add-on with fresh random identifiers, its file name
            // as the label, and the file itself attached. It is added to the shared list, so it
            // also appears again if the user goes back and returns.
            Addon addon = new Addon(UUID.randomUUID(), mod.getName(), 1,
                UUID.randomUUID().toString(), null, true, false, mod, null);
            LabyModInstaller.getInstance().getInstaller().getAddons().add(addon);
          }
        }

        // Shows this screen again, which runs init from the start and rebuilds the checkbox list
        // with the new entries. This also runs when the dialog is cancelled.
        refresh(GuiAddons.this);
      }
    });

    JLabel labelIcon = new JLabel("");
    labelIcon.setHorizontalAlignment(SwingConstants.CENTER);
    labelIcon.setIcon(new ImageIcon(GuiAddons.class.getResource("/assets/content/content_addons.png")));
    labelIcon.setBounds(300, 11, 238, 280);
    getContentPane().add(labelIcon);

    List<Addon> addons = LabyModInstaller.getInstance().getInstaller().getAddons();

    JPanel panelAddons = new JPanel();
    panelAddons.setBounds(0, 0, 110, 35);
    panelAddons.setLayout(new BoxLayout(panelAddons, BoxLayout.Y_AXIS));

    // An add-on with no major version is shown for every Minecraft version. Otherwise it is shown
    // only when its major version matches the one computed from the selected version, so the
    // hidden ones keep their enabled flag but get no checkbox.
    for (Addon addon : addons) {
      String majorVer = addon.getMcMajorVersion();
      if (majorVer != null && !majorVer.equals(
          Installer.getMajorVersion(LabyModInstaller.getInstance().getVersionToInstall()
              .getMcVersion()))) {
        continue;
      }
      String label = addon.getName();

      // On Windows a menu-item checkbox is used and its checked look comes from image files, so
      // the icon must be swapped on every toggle.
      if (InstallerUtils.getPlatform() == InstallerUtils.OS.WINDOWS) {
        JCheckBoxMenuItem checkBox = new JCheckBoxMenuItem(label);
        checkBox.setSelected(addon.isEnabled());
        checkBox.setIcon(this.getIconForCheckbox(checkBox));
        panelAddons.add(checkBox);

        checkBox.addActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {
            JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
            addon.setEnabled(cb.isSelected());

            cb.setIcon(GuiAddons.this.getIconForCheckbox(cb));
          }
        });
      } else {

        final JCheckBox checkBox = new JCheckBox(label);
        checkBox.setSelected(addon.isEnabled());
        panelAddons.add(checkBox);

        checkBox.addActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {
            JCheckBox cb = (JCheckBox) e.getSource();
            addon.setEnabled(cb.isSelected());
          }
        });
      }
    }

    this.scrollPane = new JScrollPane(panelAddons);
    this.scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    this.scrollPane.setBounds(10, 11, 280, 280);
    getContentPane().add(this.scrollPane);
  }

  /**
   * Chooses "selected_checkbox.png" or "unselected_checkbox.png" from the current selection state.
   */
  private Icon getIconForCheckbox(JCheckBoxMenuItem checkBox) {
    return new ImageIcon(GuiAddons.class
        .getResource("/assets/checkbox/" + (checkBox.isSelected() ? "" : "un") + "selected_checkbox.png"));
  }
}
