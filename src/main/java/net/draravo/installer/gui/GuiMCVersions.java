/*
 * Lets the user pick a Minecraft version and a Vanilla or Forge variant, and shows the resulting
 * LabyMod version name. Each change to either dropdown runs updateVersion. That method looks up
 * the LabyMod version for the chosen Minecraft version and stores it, together with the Forge
 * flag, on the installer singleton. Later screens read their choice from there. Next runs the
 * lookup again, stores the result, and moves on to the add-on screen. If the lookup finds nothing,
 * Next does nothing.
 */
package net.draravo.installer.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.draravo.installer.LabyModInstaller;
import net.draravo.installer.data.Version;

public class GuiMCVersions extends GuiFrame {

  private JComboBox dropdownMCVersion;
  private JComboBox dropdownForgeVersion;
  private JTextField textFieldFinalVersion;

  public GuiMCVersions(GuiFrame lastScreen) {
    super(lastScreen);
  }

  @Override
  public String getWindowTitle() {
    return "Select minecraft version";
  }

  @Override
  public void init(boolean centerFrame) {
    super.init(centerFrame);

    JButton buttonNext = new JButton("Next");
    buttonNext.setBounds(428, 305, 110, 32);
    getContentPane().add(buttonNext);

    buttonNext.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        String selectedMCVer = (String) GuiMCVersions.this.dropdownMCVersion.getSelectedItem();
        Version selectedVersion = LabyModInstaller.getInstance().getInstaller()
            .getLabyModVersionFor(selectedMCVer);
        // An empty version list gives no version, and there is nothing to install.
        if (selectedVersion == null) {
          return;
        }

        LabyModInstaller.getInstance().setVersionToInstall(selectedVersion);
        LabyModInstaller.getInstance().displayFrame(new GuiAddons(GuiMCVersions.this));
      }
    });

    List<String> listOfMCVersions = LabyModInstaller.getInstance().getInstaller()
        .getAvailableMCVersions();

    // The version list is copied into an array because the combo box constructor used here takes
    // an array.
    String[] mcVersions = new String[listOfMCVersions.size()];
    listOfMCVersions.toArray(mcVersions);

    this.dropdownMCVersion = new JComboBox(mcVersions);
    this.dropdownMCVersion.setBounds(10, 305, 80, 32);
    getContentPane().add(this.dropdownMCVersion);

    this.dropdownMCVersion.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent arg0) {
        updateVersion();
      }
    });

    this.dropdownForgeVersion = new JComboBox();
    // The order matters: updateVersion treats index 0 as Vanilla and any other index as Forge.
    this.dropdownForgeVersion.setModel(new DefaultComboBoxModel(new String[]{"Vanilla", "Forge"}));
    this.dropdownForgeVersion.setBounds(95, 305, 90, 32);
    getContentPane().add(this.dropdownForgeVersion);

    this.dropdownForgeVersion.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent arg0) {
        updateVersion();
      }
    });

    this.textFieldFinalVersion = new JTextField();
    this.textFieldFinalVersion.setHorizontalAlignment(SwingConstants.CENTER);
    this.textFieldFinalVersion.setBounds(190, 305, 235, 32);
    getContentPane().add(this.textFieldFinalVersion);
    // The field is only for display. It is filled by updateVersion and cannot be edited.
    this.textFieldFinalVersion.setEditable(false);
    this.textFieldFinalVersion.setColumns(10);

    JLabel labelIcon = new JLabel("");
    labelIcon.setHorizontalAlignment(SwingConstants.CENTER);
    labelIcon.setIcon(new ImageIcon(GuiMCVersions.class.getResource("/assets/content/content_versions.png")));
    labelIcon.setBounds(10, 11, 528, 280);
    getContentPane().add(labelIcon);

    // Fills the field and the singleton's choice from the default selections, so the choice is set
    // even if the user never touches a dropdown.
    this.updateVersion();
  }

  private void updateVersion() {
    String selectedMCVer = (String) this.dropdownMCVersion.getSelectedItem();
    // The selection is null when no Minecraft versions are available. In that case nothing is
    // stored and the field stays empty.
    if (selectedMCVer == null) {
      return;
    }

    Version selectedVersion = LabyModInstaller.getInstance().getInstaller()
        .getLabyModVersionFor(selectedMCVer);

    if (selectedVersion == null) {
      return;
    }

    boolean isForge = this.dropdownForgeVersion.getSelectedIndex() != 0;

    LabyModInstaller.getInstance().setVersionToInstall(selectedVersion);
    LabyModInstaller.getInstance().setInstallForgeVersion(isForge);

    // For example, Forge with LabyMod version v and Minecraft version m shows "LabyMod vv for
    // Forge m".
    this.textFieldFinalVersion.setText(selectedVersion.buildName(isForge));
  }
}
