/*
 * Fetches the published version and addon catalogues and installs a chosen mod version into the
 * local Minecraft directory, either as a Forge mod or as a separate launcher version. init must
 * run first, because it fills the versions map and addons list that install,
 * getAvailableMCVersions and getLabyModVersionFor read. The Forge branch of install puts the mod
 * jar into the mods folder. The vanilla branch builds a new version folder: it copies and rewrites
 * the vanilla version JSON, merges in-jar addons into a copy of the vanilla jar through copyJars,
 * and adds a launcher profile. Both branches then refresh the per-version addons folder, and
 * progress and errors go to the StatusHandler passed to the constructor.
 */
package net.draravo.installer.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import net.draravo.installer.data.Addon;
import net.draravo.installer.data.Version;
import net.draravo.installer.gui.GuiFrame;

import org.apache.commons.codec.binary.Base64;

/**
 * Installing-backend for LabyMod-Install
 */
public class Installer{

	public static final String URL_LATEST_VERSIONS = "https://dl.mod-downloads.example/versions.json";
	public static final String URL_LATEST_ADDONS = "https://dl.mod-downloads.example/addons.json";
	/**
	 * The %s is filled with the Minecraft version string, so "1.8.9" yields a path ending in
	 * "1.8.9.json"; install fetches it only when the local vanilla JSON or jar is missing.
	 */
	public static final String URL_VERSION_JSON = "https://dl.mod-downloads.example/latest/install/json/%s.json";
	public static final String URL_DOWNLOAD_ADDONS = "https://dl.mod-downloads.example/latest/?file=%s&a=1";

	/**
	 * These two constants build the launcher version id
	 * "<LIBRARY_NAME>-<LIBRARY_MAJOR_VERSION>-<mc>" and the library coordinate written by
	 * updateVersionJson, and the library jar path in install must match that coordinate.
	 */
	private static final String LIBRARY_NAME = "LabyMod";
	private static final String LIBRARY_MAJOR_VERSION = "3";

	/**
	 * MOD_NAME names the jar placed in mods by the Forge branch and is the file-name prefix of the
	 * library jar in the vanilla branch.
	 */
	private static final String MOD_NAME = "LabyMod-3";
	/**
	 * Appended as "--tweakClass" to minecraftArguments in updateVersionJson.
	 */
	private static final String TWEAK_CLASS = "net.draravo.vanillaforge.LabyModTweaker";
	public static final String USER_AGENT = "LabyMod Installer for "+MOD_NAME;
	public static final String USER_AGENT_MOJANG = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36";

	/**
	 * One logger and one parser, both built in the static block, serve every instance and are
	 * exposed through the static getters.
	 */
	private static final Logger logger;
	private static final JsonParser jsonParser;

	static{
		logger = Logger.getLogger("LabyModInstaller");
		jsonParser = new JsonParser();

		// Sends SEVERE and WARNING records to stderr and all others to stdout.
		Handler logHandler = new Handler(){
			@Override
			public void publish(LogRecord record){
				if(record.getLevel() == Level.SEVERE || record.getLevel() == Level.WARNING){
					System.err.println(getFormatter().format(record));
				}else{
					System.out.println(getFormatter().format(record));
				}

				// The formatter below writes only time, level and message, so a throwable's stack
				// trace is printed separately here.
				if(record.getThrown() != null) record.getThrown().printStackTrace();
			}
			@Override
			public void flush(){
			}
			@Override
			public void close() throws SecurityException{
			}
		};
		// Produces lines such as "[14:03:22 INFO] Getting latest versions..."; the time is taken
		// when formatting, not from the record.
		logHandler.setFormatter(new Formatter(){
			private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

			@Override
			public String format(LogRecord record){
				StringBuilder logMessage = new StringBuilder();
				logMessage.append("[");
				logMessage.append(simpleDateFormat.format(new Date()));
				logMessage.append(" ");
				logMessage.append(record.getLevel().getName());
				logMessage.append("] ");
				logMessage.append(record.getMessage());

				return logMessage.toString();
			}
		});
		// Turning off parent handlers stops each record from being printed a second time by the
		// root logger's console handler.
		logger.setUseParentHandlers(false);
		logger.addHandler(logHandler);
	}

	/**
	 * addons keeps catalogue order; versions is keyed by the Minecraft version string taken from
	 * the catalogue.
	 */
	private List<Addon> addons = new ArrayList<>();
	private Map<String,Version> versions = new HashMap<>();
	private StatusHandler statusHandler;

	public Installer(StatusHandler statusHandler){
		this.statusHandler = statusHandler;
	}

	/**
	 * Loads versions first and then addons, reporting progress 0, 30, 50, 70 and 100. Only a
	 * failed version download stops it early. A parse failure or a failed addon download is
	 * reported, and the remaining steps still run.
	 */
	public void init(){
		logger.info("Getting latest versions...");
		statusHandler.initProgress(0);
		String jsonVersions = null;
		try{
			// On failure the method returns here, so no addons are loaded and progress stays at 0.
			jsonVersions = InstallerUtils.getUrlContents(URL_LATEST_VERSIONS);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Failed getting latest versions!", e);
			statusHandler.handleError("Failed getting latest versions! "+e.getMessage());
			return;
		}

		statusHandler.initProgress(30);

		if(jsonVersions != null){
			try{
				JsonObject json = jsonParser.parse(jsonVersions).getAsJsonObject();

				// Each top-level key is a Minecraft version whose value must be an object; a value
				// that is not an object throws and ends the loop, keeping the versions already
				// added.
				for(Map.Entry<String, JsonElement> versionEntry : json.entrySet()){
					String mcVersion = versionEntry.getKey();
					JsonObject versionJson = versionEntry.getValue().getAsJsonObject();

					JsonElement versionNumberElement = versionJson.get("version");
					JsonElement mcUrlElement = versionJson.get("mcUrl");
					JsonElement urlElement = versionJson.get("url");
					JsonElement forgeElement = versionJson.get("forge");

					// An entry is kept only when all four fields are present; otherwise it is
					// logged as a warning and skipped.
					if(versionNumberElement != null && urlElement != null && mcUrlElement != null && forgeElement != null){
						versions.put(mcVersion, new Version(versionNumberElement.getAsString(), mcVersion, mcUrlElement.getAsString(), urlElement.getAsString(), forgeElement.getAsString()));
						logger.info("Resolved version for " + mcVersion + ": version:" + versionNumberElement.getAsString() + ", url:" + urlElement.getAsString() + ", mcUrl:" + mcUrlElement.getAsString());
					}else{
						logger.warning("Failed parsing version for " + mcVersion + ": " + ": version:" + (versionNumberElement != null ? versionNumberElement.getAsString() : "null") + ", mcVersion:" + ", url:" + (urlElement != null ? urlElement.getAsString() : "null") + ", mcUrl:" + (mcUrlElement != null ? mcUrlElement.getAsString() : "null") + ", forgeElement" + (forgeElement != null ? forgeElement.getAsString() : "null"));
					}
				}
			}catch(Exception e){
				logger.log(Level.SEVERE, "Failed parsing versions!", e);
				statusHandler.handleError("Failed parsing versions! "+e.getMessage());
			}
		}

		statusHandler.initProgress(50);

		logger.info("Getting available addons...");
		String jsonAddons = null;
		try{
			// A failure here does not return: jsonAddons stays null, parsing is skipped and
			// progress still reaches 100.
			jsonAddons = InstallerUtils.getUrlContents(URL_LATEST_ADDONS);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Failed getting available addons!", e);
			statusHandler.handleError("Failed getting available addons! "+e.getMessage());
		}

		statusHandler.initProgress(70);
		if(jsonAddons != null){
			try{

				JsonObject json = (JsonObject) jsonParser.parse(jsonAddons);
				// The catalogue holds an "addons" object whose keys are group names and whose
				// values are arrays of addon objects.
				Set<Map.Entry<String, JsonElement>> addonSets = json.get("addons").getAsJsonObject().entrySet();

				Iterator<Map.Entry<String, JsonElement>> setsIterator = addonSets.iterator();

				while(setsIterator.hasNext()){
					Map.Entry<String, JsonElement> entry = setsIterator.next();
					JsonArray objects = entry.getValue().getAsJsonArray();

					Iterator<JsonElement> objectIterator = objects.iterator();
					while(objectIterator.hasNext()){
						JsonObject addonJson = objectIterator.next().getAsJsonObject();

						JsonElement uuidElement = addonJson.get("uuid");
						JsonElement nameElement = addonJson.get("name");
						JsonElement versionElement = addonJson.get("version");
						JsonElement hashElement = addonJson.get("hash");
						JsonElement authorElement = addonJson.get("author");
						JsonElement enabledElement = addonJson.get("enabled");
						JsonElement includeInJarElement = addonJson.get("includeInJar");
						// An addon without an "installer" field, or with it false, is never
						// offered.
						boolean showInInstaller = addonJson.has("installer") && addonJson.get("installer").getAsBoolean();

						if(nameElement != null && versionElement != null && hashElement != null && authorElement != null && uuidElement != null && enabledElement != null && includeInJarElement != null && showInInstaller){
							// The key of the group that lists the addon is passed as the last
							// argument, and null is passed as the eighth.
							Addon addon = new Addon(UUID.fromString(uuidElement.getAsString()), nameElement.getAsString(), versionElement.getAsInt(), hashElement.getAsString(), authorElement.getAsString(), enabledElement.getAsBoolean(), includeInJarElement.getAsBoolean(), null, entry.getKey());
							logger.info("Resolved addon "+addon.getName()+" "+addon.getVersion()+" by "+addon.getAuthor());
							addons.add(addon);
						}
					}
				}

			}catch(Exception error){
				error.printStackTrace();
				statusHandler.handleError("Failed parsing addons! "+error.getMessage());
			}
		}
		statusHandler.initProgress(100);
	}

	/**
	 * Removes the first dot and keeps the text before the next one: "1.8.9" becomes "18.9" and
	 * then "18", while "1.12" becomes "112".
	 */
	public static String getMajorVersion(String mcVersion){
		String versionSplit = mcVersion.replaceFirst("\\.", "");
		return versionSplit.contains(".") ? versionSplit.split("\\.")[0] : versionSplit;
	}

	/**
	 * Installs the given version, either as a Forge mod or as a new launcher version, and then
	 * refreshes the shared addons folder. Each fatal step reports through handleError and returns,
	 * so later steps never run after a failure. A failed addon download only logs a warning.
	 */
	public void install(final Version version, boolean forge){
		logger.info("Installing LabyMod " + version.getVersion() + " (for mc " + version.getMcVersion() + ") as a " + (forge ? "Forge Mod" : "Mod") + "...");

		File dirMc = InstallerUtils.getWorkingDirectory();
		logger.info("Minecraft Directory: " + dirMc);

		File dirMods = new File(dirMc,"mods");
		File tempDir, fileJar;

		if(forge){

			// The Forge version name uses the second-to-last path segment of the Forge URL: a URL
			// ending ".../X/file.jar" gives "<mc>-forgeX". With fewer than two segments the whole
			// Forge check is skipped.
			String[] splitForgeUrl = version.getForgeUrl().split("/");
			if(splitForgeUrl.length >= 2){
				String forgeVersionName = version.getMcVersion()+"-forge"+ splitForgeUrl[splitForgeUrl.length-2];
				
				getLogger().info("Recommended forge version: " + forgeVersionName );
				
				File forgeFolder = new File(dirMc, "versions/"+forgeVersionName);
				
				// Forge counts as installed only when that versions subfolder exists; its contents
				// are not checked.
				if(!forgeFolder.exists()){
					
					getLogger().info("Forge is not installed..");
					
					Object options[] = {"Yes", "No, thanks"};
					int response = JOptionPane.showOptionDialog(null, "The recommended Minecraft Forge version is not installed. Do you want to install it?",
							"Installing forge", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
							new ImageIcon(Toolkit.getDefaultToolkit().getImage(GuiFrame.class.getResource("/assets/icons/forge_icon.png"))),
							options, options[0]);
					
					// Only "Yes" (index 0) runs the Forge installer; "No, thanks" or closing the
					// dialog skips it, and the mod install still goes ahead.
					if(response == 0){
						
						// "temp" is relative to the JVM's working directory, which the child
						// process inherits, so the "temp/..." path on the command line points to
						// the same jar.
						File forgeDirectory = new File("temp");
						
						if(!forgeDirectory.exists()) forgeDirectory.mkdir();
						try{
							
							statusHandler.handleProgress(3, "Download forge installer..");
							
							File jar = new File(forgeDirectory, forgeVersionName+".jar");
							
							InstallerUtils.downloadFile(version.getForgeUrl(), jar, true);
							
							getLogger().info("Starting forge installer...");
							
							Process installerProcess = new ProcessBuilder("java", "-Xmx1G", "-jar", "temp/"+ forgeVersionName + ".jar").start();
							
							BufferedReader reader = new BufferedReader(new InputStreamReader(installerProcess.getInputStream()));
							
							String line = null;
							
							// Standard output is read to its end before waitFor, so a full pipe
							// cannot block the child process while this thread waits.
							while((line = reader.readLine()) != null){
								getLogger().info("Forge: "+line);
							}
							
							getLogger().info("Exited forge installer with: " + installerProcess.waitFor());
							
							// The downloaded installer and any other files in the temp folder are
							// deleted before the folder is removed.
							for(File forgeTempFile : forgeDirectory.listFiles())
								forgeTempFile.delete();
							
							forgeDirectory.delete();						
							
						}catch(Exception e){
							e.printStackTrace();
							statusHandler.handleError("Couldn't install forge! " + e.getMessage());
							return;
						}
					}
				}else{
					getLogger().info("Forge is installed!");
				}
			}

			statusHandler.handleProgress(5, "Install forge version..");

			if(!dirMods.exists()){
				if(!dirMods.mkdirs()){
					logger.severe("Couldn't create mods-directory");
					statusHandler.handleError("Couldn't create mods-directory");
					return;
				}
			}

			// When an enabled addon for this major version has "optifine" in its name, jars in
			// mods that contain a "buildof.txt" entry are deleted below.
			boolean installingOptifineAddon = false;
			for(Addon addon : addons){
				// An addon applies when it is enabled and has no major version, or a major version
				// equal to getMajorVersion of the target; for target "1.8.9" that is "18".
				if(!addon.isEnabled() || (addon.getMcMajorVersion() != null && !addon.getMcMajorVersion().equals(getMajorVersion(version.getMcVersion())))) continue;
				if(addon.getName().toLowerCase().contains("optifine")){
					installingOptifineAddon = true;
					break;
				}
			}
			
			// Scans every jar in mods and removes those that the new install replaces.
			for(File modFile : dirMods.listFiles()){
				if(modFile.getName().endsWith(".jar")){
					
					statusHandler.handleProgress(45, "Update "+modFile.getName());
					
					
					boolean legacyMod = false;

					// try-with-resources closes the jar even when a continue below skips to the
					// next file.
					try(JarFile jarFile = new JarFile(modFile)){
						JarEntry mcmodInfo = jarFile.getJarEntry("mcmod.info");

						if(mcmodInfo != null){
							InputStream inputStream = jarFile.getInputStream(mcmodInfo);
							BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

							String line, text = "";
							while((line = reader.readLine()) != null) text += (text.equals("") ? "" : "\n") + line;
							reader.close();
							inputStream.close();

							JsonElement element = jsonParser.parse(text);
							// Each continue here also skips the "buildof.txt" check for this jar.
							if(!element.isJsonArray()) continue;

							JsonArray array = element.getAsJsonArray();

							if(array.size() == 0) continue;

							JsonObject object = array.get(0).getAsJsonObject();

							if(!object.has("modid") || !object.has("mcversion")) continue;
							// A jar whose mcmod.info lists "labymod" as the modid of its first
							// entry counts as an old copy of this mod.
							if(!object.get("modid").getAsString().equals("labymod")) continue;
							legacyMod = true;
						}

						if(legacyMod || (installingOptifineAddon && jarFile.getJarEntry("buildof.txt") != null)){
							// The jar is closed before deleting, because an open handle can block
							// deletion on some systems; closing it again at the end of the try
							// block has no effect.
							jarFile.close();

							logger.info("Deleting old mod file "+modFile.getName()+"...");
							modFile.delete();
							logger.info("Deleted old mod file!");
						}
					}catch(IOException e){
						continue;
					}
				}
			}

			try{
				logger.info("Downloading mod...");
				
				statusHandler.handleProgress(6, "Downloading labymod forge file..");
				ReadableByteChannel in = InstallerUtils.downloadFile(version.getUrl(), false);
				logger.info("Downloaded mod! Writing to file...");
				statusHandler.handleProgress(15, "Downloaded mod successfull! Save to mods folder..");

				fileJar = new File(dirMods, MOD_NAME+".jar");

				// Any existing MOD_NAME.jar is replaced.
				if(fileJar.exists()) fileJar.delete();

				FileOutputStream fileOutputStream = new FileOutputStream(fileJar);
				// transferFrom with Long.MAX_VALUE copies from the download channel until it ends.
				fileOutputStream.getChannel().transferFrom(in, 0, Long.MAX_VALUE);
				fileOutputStream.close();
				in.close();

				logger.info("Mod is now installed as "+fileJar.getAbsolutePath());
			}catch(Exception e){
				logger.log(Level.SEVERE, "Couldn't install mod!", e);
				statusHandler.handleError("Couldn't install mod! " + e.getMessage());
				return;
			}
		}else{

			statusHandler.handleProgress(5, "Install vanilla version..");


			File dirMcVers = new File(dirMc,"versions");
			logger.info("Versions Directory: " + dirMcVers);

			List<File> addonFiles = new ArrayList<>();


			File dirVanilla = new File(dirMcVers,version.getMcVersion());
			File fileJsonMc = new File(dirVanilla,version.getMcVersion()+".json");
			File fileJarMc = new File(dirVanilla,version.getMcVersion()+".jar");

			// When either the vanilla jar or the vanilla JSON is missing, both are downloaded
			// again.
			if(!fileJarMc.exists() || !fileJsonMc.exists()){


				if(!dirVanilla.exists()){
					if(!dirVanilla.mkdirs()){
						logger.log(Level.SEVERE, "Couldn't create vanilla directory!");
						statusHandler.handleError("Couldn't create vanilla directory!");
						return;
					}
				}
				try{
					InstallerUtils.downloadFile(String.format(URL_VERSION_JSON, version.getMcVersion()), fileJsonMc, false);
				}catch(Exception e){
					logger.log(Level.SEVERE, "Couldn't download vanilla json!", e);
					statusHandler.handleError("Couldn't download vanilla json! " + e.getMessage());
					e.printStackTrace();
					return;
				}
				try{
					InstallerUtils.downloadFile(version.getMcUrl(), fileJarMc, true);
				}catch(Exception e){
					logger.log(Level.SEVERE, "Couldn't download vanilla jar!", e);
					statusHandler.handleError("Couldn't download vanilla jar! " + e.getMessage());
					e.printStackTrace();
					return;
				}
			}

			// For mc "1.8.9" the new version folder is "versions/<LIBRARY_NAME>-3-1.8.9", and it
			// holds the merged jar built by copyJars.
			File dirMcVerLabyMod = new File(dirMcVers, LIBRARY_NAME +"-"+LIBRARY_MAJOR_VERSION+"-"+version.getMcVersion());
			File fileJarMcLabyMod = new File(dirMcVerLabyMod, LIBRARY_NAME +"-"+LIBRARY_MAJOR_VERSION+"-"+version.getMcVersion()+".jar");

			statusHandler.handleProgress(10, "Copy version file");

			// Copies the vanilla JSON into the new version folder; any existing folder of that
			// name is deleted first.
			copyMinecraftJson(version.getMcVersion(), LIBRARY_NAME +"-"+LIBRARY_MAJOR_VERSION+"-"+version.getMcVersion(), dirMcVers);

			try{
				statusHandler.handleProgress(20, "Update version json");
				File fileMinecraftLabyModJson = new File(dirMcVerLabyMod, LIBRARY_NAME +"-"+LIBRARY_MAJOR_VERSION+"-"+version.getMcVersion()+".json");
				
				// Turns the copied JSON into the new version: new id, library entries and launch
				// class.
				updateVersionJson(fileMinecraftLabyModJson, LIBRARY_NAME +"-"+LIBRARY_MAJOR_VERSION+"-"+version.getMcVersion(), version);
			}catch(IOException e){
				logger.log(Level.SEVERE, "Couldn't update the json-file! ", e);
				statusHandler.handleError("Couldn't update the json-file! " + e.getMessage());
				return;
			}

			// The temp folder is emptied first, so addon files from an earlier run are never
			// merged.
			tempDir = new File(dirMcVerLabyMod, "temp");

			if(tempDir.exists()) InstallerUtils.deleteDir(tempDir);

			if(!tempDir.mkdir()){
				logger.severe("Couldn't create directory " + tempDir.getAbsolutePath());
				statusHandler.handleError("Couldn't create directory " + tempDir.getAbsolutePath());
				return;
			}

			try{
				// The path follows Maven layout for the coordinate
				// "net.draravo:<LIBRARY_NAME>:3_<mc>", which the library entry in
				// updateVersionJson points to.
				fileJar = new File(dirMc,"libraries/net/draravo/"+LIBRARY_NAME+"/"+LIBRARY_MAJOR_VERSION+"_"+version.getMcVersion()+"/"+MOD_NAME+"_"+version.getMcVersion()+".jar");

				if(!fileJar.getParentFile().exists()){
					if(!fileJar.getParentFile().mkdirs()){
						logger.severe("Couldn't create directory " + fileJar.getParentFile().getAbsolutePath());
						statusHandler.handleError("Couldn't create directory " + fileJar.getParentFile().getAbsolutePath());
						return;
					}
				}

				logger.info("Downloading mod...");
				statusHandler.handleProgress(30, "Downloading labymod file..");
				ReadableByteChannel in = InstallerUtils.downloadFile(version.getUrl(), false);
				logger.info("Downloaded mod! Writing to library-file...");
				statusHandler.handleProgress(50, "Downloaded mod successfull! Save to library folder..");

				if(fileJar.exists()) fileJar.delete();

				FileOutputStream fileOutputStream = new FileOutputStream(fileJar);
				fileOutputStream.getChannel().transferFrom(in, 0, Long.MAX_VALUE);
				fileOutputStream.close();
				in.close();

				// The file is checked once more after writing, because something else may have
				// removed it.
				if(!fileJar.exists()){
					logger.log(Level.SEVERE, "Couldn't download mod because it disappeared");
					statusHandler.handleError("Couldn't download mod-file! Please try to disable your antivirus software");
					return;
				}

				logger.info("Mod was written to library-file!");
			}catch(Exception e){
				if(tempDir.exists()) InstallerUtils.deleteDir(tempDir);

				logger.log(Level.SEVERE, "Couldn't install mod!", e);
				statusHandler.handleError("Couldn't install mod! " + e.getMessage());
				return;
			}


			statusHandler.handleProgress(60, "Installing addons..");

			// Downloads into temp only enabled addons marked includeInJar that match the major
			// version; a failed download is logged, and that addon is left out of the merged jar.
			for(Addon addon : addons){
				if(!addon.isEnabled()) continue;
				if(!addon.isIncludeInJar() || (addon.getMcMajorVersion() != null && !addon.getMcMajorVersion().equals(getMajorVersion(version.getMcVersion())))) continue;
				try{
					File addonFile = new File(tempDir, addon.getName());
					logger.info("Downloading addon "+addon.getName()+" v"+addon.getVersion()+" to temp directory...");
					statusHandler.handleProgress(-1, "Downloading addon "+addon.getName()+" "+addon.getVersion());
					InstallerUtils.downloadFile(addon.getURL(), addonFile, false);
					logger.info("Downloaded addon "+addon.getName()+" v"+addon.getVersion()+" to temp directory!");
					addonFiles.add(addonFile);
				}catch(Exception e){
					e.printStackTrace();
					logger.log(Level.WARNING, "Failed installing addon "+addon.getName()+" v"+addon.getVersion(), e);
				}
			}

			// The vanilla jar goes last, and copyJars keeps the first entry for each name, so
			// addon classes replace vanilla classes with the same path.
			addonFiles.add(fileJarMc);

			statusHandler.handleProgress(85, "Install addons to minecraft..");
			
			
			try{
				// A false result means copyJars has already reported the error.
				if(!copyJars(version, addonFiles, fileJarMcLabyMod, false)){
					if(tempDir.exists()) InstallerUtils.deleteDir(tempDir);
					return;
				}
			}catch(Exception e){
				if(tempDir.exists()) InstallerUtils.deleteDir(tempDir);

				logger.log(Level.SEVERE, "Couldn't install mod!", e);
				statusHandler.handleError("Couldn't install mod! " + e.getMessage());
				return;
			}

			if(tempDir.exists()) InstallerUtils.deleteDir(tempDir);


			File fileRootJson = new File(dirMc, "launcher_profiles.json");

			// Adds or selects the launcher profile for the new version; a missing or unreadable
			// profiles file is only warned about.
			updateLauncherProfiles(version, fileRootJson);
		}


		// The folder uses the first two version parts, e.g. "1.8.9" gives "LabyMod/addons-1.8";
		// the version string must contain at least one dot.
		File dirAddons = new File(dirMc, "LabyMod/addons-"+ version.getMcVersion().split("\\.")[0]+"."+version.getMcVersion().split("\\.")[1]);
		if(!dirAddons.exists()){
			if(!dirAddons.mkdirs()){
				logger.severe("Installed LabyMod but couldn't create addons-directory!");
				statusHandler.handleError("Installed LabyMod but couldn't create addons-directory!");
				return;
			}
		}
		logger.info("Addons Directory: " + dirAddons);

		// Loose files are cleared so that only the addons downloaded below remain; subfolders are
		// kept.
		for(File addonFile : dirAddons.listFiles()){
			if(!addonFile.isDirectory()) addonFile.delete();
		}


		for(Addon addon : addons){
			if(!addon.isEnabled() || (addon.getMcMajorVersion() != null && !addon.getMcMajorVersion().equals(getMajorVersion(version.getMcVersion())))) continue;

			try{
				String fileName = addon.getName()+".jar";
				// In-jar addons go to mods only for Forge; in the vanilla branch they were merged
				// earlier, so neither branch below runs for them.
				if(addon.isIncludeInJar() && forge){
					File jar = new File(dirMods, fileName);
					InstallerUtils.downloadFile(addon.getURL(), jar, false);
				}else if(!addon.isIncludeInJar()){
					// addons included in the jar were already merged into the vanilla version jar
					logger.info("Installing "+addon.getName()+" "+addon.getVersion()+"...");
					File addonFile = new File(dirAddons, fileName);
					InstallerUtils.downloadFile(addon.getURL(), addonFile, false);
					logger.info("Installed "+addon.getName()+" "+addon.getVersion()+" ("+addonFile.exists()+")");
				}
			}catch(Exception ex){
				logger.log(Level.WARNING, "Failed installing addon "+addon.getName()+" "+addon.getVersion(), ex);
			}
		}
		
		statusHandler.handleProgress(100, "LabyMod is successfully installed!");
		logger.info("Successfully installed LabyMod " + version.getVersion() + " (for mc " + version.getMcVersion() + ")");
	}

	/**
	 * Writes the entries of each input jar, in list order, into one new jar at fileDst. On a read
	 * error the output is closed and false is returned after reporting. The one exception is a zip
	 * or jar error in the vanilla jar: then the version is reinstalled once and the whole copy is
	 * run again with reinstalled set.
	 */
	private boolean copyJars(Version version, List<File> jarsFiles, File fileDst, boolean reinstalled) throws IOException{
		// Holds every name already written; a later jar's entry with the same name is skipped, so
		// the earliest jar in the list wins.
		List<String> copiedEntries = new ArrayList<>();
		JarOutputStream target = new JarOutputStream(new FileOutputStream(fileDst));

		byte[] buf = new byte[1028];

		for(File file : jarsFiles){
			String msg = "Installing " + file.getName() + "...";
			logger.info(msg);
			statusHandler.handleProgress(-1, msg);

			try{
				JarFile jarFile = new JarFile(file);
				Enumeration<JarEntry> entries = jarFile.entries();
				while(entries.hasMoreElements()){
					JarEntry entry = entries.nextElement();
					// A fresh entry carries over only the name, so the output stream works out its
					// own size and compression for the data it writes.
					JarEntry jarAdd = new JarEntry(entry.getName());
					// META-INF entries are left out, so no manifest or signature files from the
					// input jars reach the merged jar.
					if(!jarAdd.getName().startsWith("META-INF/") && !copiedEntries.contains(jarAdd.getName())){
						copiedEntries.add(jarAdd.getName());
						InputStream in = jarFile.getInputStream(jarAdd);

						target.putNextEntry(jarAdd);
						int len = 0;
						while((len = in.read(buf)) != -1){
							target.write(buf, 0, len);
						}

						in.close();

						target.flush();
						target.closeEntry();
					}
				}
				jarFile.close();
			}catch(Exception error){
				error.printStackTrace();
				target.close();
				// The retry happens only once, because the recursive call passes reinstalled as
				// true, and it opens fileDst again from the start.
				if(!reinstalled && (error instanceof ZipException || error instanceof JarException) && file.getName().equals(version.getMcVersion()+".jar")){
					if(InstallerUtils.reinstallVersion(version, statusHandler)){
						return copyJars(version, jarsFiles, fileDst, true);
					}
				}

				msg = "Error while installing "+file.getName()+" ("+error.getMessage()+")";
				logger.severe(msg);
				// The vanilla jar gets its own message; any other jar's error message is passed on
				// as it is.
				if(file.getName().equals(version.getMcVersion()+".jar")){
					statusHandler.handleError("Failed to read vanilla "+version.getMcVersion()+" jar file! You need to run Minecraft 1.8.8 vanilla manually once.");
				}else{
					statusHandler.handleError(msg);
				}
				return false;
			}
		}

		target.close();
		return true;
	}

	/**
	 * Copies "<mcVer>/<mcVer>.json" to "<mcVerLabyMod>/<mcVerLabyMod>.json" under dirMcVers, after
	 * removing any existing target folder. It returns false only when the vanilla version folder
	 * is missing.
	 */
	private boolean copyMinecraftJson(String mcVer, String mcVerLabyMod, File dirMcVers){
		File dirVerMc = new File(dirMcVers,mcVer);
		if(!dirVerMc.exists()){
			logger.severe("Can't find "+dirMcVers.getAbsolutePath()+" (copy json)");
			statusHandler.handleError("Minecraft version not found: "+mcVer+"\nYou need to start the version "+mcVer+" manually once.");
			return false;
		}

		File dirVerMcLabyMod = new File(dirMcVers,mcVerLabyMod);

		if(dirVerMcLabyMod.exists()){
			// Retries deletion as long as deleteDir fails; any choice other than "Try again"
			// (index 1), including closing the dialog, ends the JVM.
			while (!InstallerUtils.deleteDir(dirVerMcLabyMod)){
				Object options[] = {"Cancel", "Try again"};
				int n = JOptionPane.showOptionDialog(null, "Please close Minecraft", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
				if(n != 1){
					System.exit(0);
				}
			}
		}
		dirVerMcLabyMod.mkdirs();

		File fileJsonMc = new File(dirVerMc,mcVer+".json");
		File fileJsonMcLabyMod = new File(dirVerMcLabyMod,mcVerLabyMod+".json");

		InstallerUtils.copyFile(fileJsonMc, fileJsonMcLabyMod, statusHandler);

		return true;
	}

	/**
	 * Adds a profile named after the new version id to the launcher profiles file and makes it the
	 * selected one. An existing profile with that name is kept as it is, but selectedProfile is
	 * still changed. Read and write errors are only logged.
	 */
	private void updateLauncherProfiles(Version ver, File fileRootJson) {
		// LabyMod profile for minecraft launcher
		if(!fileRootJson.exists()) {
			logger.warning("launcher_profiles.json doesn't exist. Skipping it...");
			return;
		}

		String versionName = LIBRARY_NAME +"-"+LIBRARY_MAJOR_VERSION+"-"+ver.getMcVersion();
		String json = null;
		try{
			json = InstallerUtils.readFile(fileRootJson);
		}catch(IOException ex){
			logger.warning("Couldn't read launcher_profiles.json: "+ex.getMessage());
			ex.printStackTrace();
			return;
		}

		JsonObject root = (JsonObject) jsonParser.parse(json);
		if(!root.has("profiles")){
			logger.warning("Didn't find profiles-attribute in launcher_profiles.json");
			return;
		}

		// profilesFormat stays 0 when "launcherVersion" or its "profilesFormat" is missing, and
		// then no icon is added.
		int profilesFormat = 0;
		try{
			profilesFormat = root.get("launcherVersion").getAsJsonObject().get("profilesFormat").getAsInt();
		}catch(Exception error){
			error.printStackTrace();
		}

		JsonObject profiles = root.get("profiles").getAsJsonObject();

		JsonObject profileConfig = new JsonObject();
		profileConfig.addProperty("name", versionName);
		profileConfig.addProperty("lastVersionId", versionName);

		if(profilesFormat>=2){
			try{
				ImageIcon icon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(GuiFrame.class.getResource("/assets/icons/default_icon.png")));
				// The icon is painted into an ARGB BufferedImage because ImageIO.write needs a
				// rendered image, and the PNG bytes are embedded as a base64 data URI.
				BufferedImage noTransIcon = new BufferedImage(
						icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

				Graphics g = noTransIcon.createGraphics();
				icon.paintIcon(null, g, 0, 0);
				g.dispose();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(noTransIcon, "png", baos);
				String base64Icon = new String(Base64.encodeBase64(baos.toByteArray()));

				profileConfig.addProperty("icon", "data:image/png;base64,"+base64Icon);
			}catch(Exception error){
				error.printStackTrace();
			}
		}

		if(!profiles.has(versionName)){
			profiles.add(versionName, profileConfig);
		}

		// Set even when the profile already existed, so the launcher always opens on this version.
		root.addProperty("selectedProfile", versionName);

		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try{
			FileWriter fwJson = new FileWriter(fileRootJson);
			fwJson.write(gson.toJson(root));
			fwJson.flush();
			fwJson.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the copied version JSON in place. It sets the new id, drops "downloads", replaces
	 * the launchwrapper and ASM libraries with fixed ones, and adds the mod library. Launch then
	 * goes through launchwrapper with TWEAK_CLASS.
	 */
	private void updateVersionJson(File fileJson, String versionName, Version ver) throws IOException{
		String json = InstallerUtils.readFile(fileJson);

		JsonObject root = (JsonObject) jsonParser.parse(json);

		root.add("id", jsonParser.parse(versionName));
		root.remove("downloads");

		// Assumes a "libraries" array; if it is missing, the call throws, and install treats that
		// as a failed update.
		JsonArray librariesJson = root.getAsJsonArray("libraries");
		Iterator<JsonElement> jsonLibs = librariesJson.iterator();
		while (jsonLibs.hasNext()){
			JsonObject lib = jsonLibs.next().getAsJsonObject();
			String name = lib.has("name") ? lib.get("name").getAsString() : null;
			// Existing launchwrapper and ASM entries are removed before the fixed ones are added,
			// so each occurs once; for example "org.ow2.asm:asm-debug-all:..." is dropped.
			if(name != null && (name.startsWith("net.minecraft.launchwrapper:") || name.startsWith("org.ow2.asm:"))) jsonLibs.remove();
		}

		JsonObject jsonLibLaunchwrapper = new JsonObject();
		jsonLibLaunchwrapper.addProperty("name", "net.minecraft:launchwrapper:1.7");
		librariesJson.add(jsonLibLaunchwrapper);

		JsonObject jsonLibAsm = new JsonObject();
		jsonLibAsm.addProperty("name", "org.ow2.asm:asm-all:5.0.3");
		jsonLibAsm.addProperty("serverreq", true);
		librariesJson.add(jsonLibAsm);

		JsonObject jsonLibLabyMod = new JsonObject();
		jsonLibLabyMod.addProperty("name", "net.draravo:"+LIBRARY_NAME+":"+ LIBRARY_MAJOR_VERSION+"_"+ver.getMcVersion());
		librariesJson.add(jsonLibLabyMod);

		root.add("libraries", librariesJson);

		// Only versions whose JSON has minecraftArguments get the tweak class; others get the new
		// main class without it.
		if(root.has("minecraftArguments")){
			root.addProperty("minecraftArguments", root.get("minecraftArguments").getAsString()+" --tweakClass " + TWEAK_CLASS);
		}
		root.addProperty("mainClass", "net.minecraft.launchwrapper.Launch");

		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		FileWriter fwJson = new FileWriter(fileJson);
		fwJson.write(gson.toJson(root));
		fwJson.flush();
		fwJson.close();
	}

	/**
	 * Returns each Minecraft version from the loaded versions once, in HashMap iteration order, so
	 * the order is unspecified.
	 */
	public List<String> getAvailableMCVersions(){
		List<String> mcVersions = new ArrayList<>();
		for(Version version : versions.values()){
			String mcVer = version.getMcVersion();
			if(!mcVersions.contains(mcVer)) mcVersions.add(mcVer);
		}

		return mcVersions;
	}

	/**
	 * Returns the first version whose Minecraft version equals the argument, or null when none
	 * matches or init has not loaded any.
	 */
	public Version getLabyModVersionFor(String mcVersion){
		for(Version version : versions.values()) if(mcVersion.equals(version.getMcVersion())) return version;

		return null;
	}

	public static Logger getLogger(){
		return logger;
	}

	public static JsonParser getJsonParser(){
		return jsonParser;
	}

	/**
	 * Returns the internal list itself, so changes made by callers, such as enabling addons, are
	 * seen by install.
	 */
	public List<Addon> getAddons(){
		return addons;
	}

	public Map<String,Version> getVersions(){
		return versions;
	}
}
