package net.draravo.installer.data;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The data for a version.
 */
@Data
@AllArgsConstructor
public class Version {

  private String version;
  private String mcVersion;

  private String mcUrl;
  private String url;
  private String forgeUrl;

  /**
   * Build a name for UI elements
   *
   * @param isForge whether the Forge variant is meant
   * @return the display name of this version
   */
  public String buildName(boolean isForge) {
    // With version "3.0", mcVersion "1.12.2" and isForge true this gives "LabyMod v3.0 for Forge
    // 1.12.2".
    return "LabyMod v" + version + " for " + (isForge ? "Forge" : "Minecraft") + " " + mcVersion;
  }
}
