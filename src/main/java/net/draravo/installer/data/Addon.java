package net.draravo.installer.data;

import java.io.File;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

import net.draravo.installer.backend.Installer;

/**
 * The data for an addon. A local file picked by the user has a localFile, the others are
 * downloaded by their uuid.
 */
@Data
@AllArgsConstructor
public class Addon {

  private UUID uuid;
  private String name;
  private int version;
  private String hash;
  private String author;
  private boolean enabled;
  private boolean includeInJar;
  private File localFile;
  private String mcMajorVersion;

  public boolean isLocalFile() {
    return localFile != null;
  }

  public String getURL() {
    return isLocalFile() ? localFile.toURI().toString()
        : String.format(Installer.URL_DOWNLOAD_ADDONS, uuid);
  }
}
