/*
 * Download and file helpers that the installer calls. Both getUrlContents and the two-argument
 * downloadFile go through the channel-returning downloadFile, which sets a User-Agent picked by
 * the mojang flag. getWorkingDirectory picks the game folder from the platform that getPlatform
 * reads from os.name. reinstallVersion joins the two to fetch the vanilla jar again into
 * versions/<mcVersion>/<mcVersion>.jar. copyFile and reinstallVersion catch IOException themselves
 * instead of throwing it.
 */
package net.draravo.installer.backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import net.draravo.installer.data.Version;

/**
 * Download and file helpers for the Installer
 */
public class InstallerUtils{

	/**
	 * OTHER is every os.name that contains neither "win" nor "mac", and it leads to a .minecraft
	 * folder in the user's home.
	 */
	public enum OS{
		WINDOWS, MACOS, OTHER
	}

	public static String getUrlContents(String url) throws IOException{
		// The whole body is read into memory and decoded as UTF-8; closing the stream also closes
		// the channel it wraps.
		try(InputStream in = Channels.newInputStream(downloadFile(url, false))){
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Opens the url (http, https or file) with the user agent of the mod, or the one of a browser for the Minecraft and Forge downloads
	 */
	public static ReadableByteChannel downloadFile(String url, boolean mojang) throws IOException{
		URLConnection connection = new URL(url).openConnection();
		// mojang true selects USER_AGENT_MOJANG; false selects USER_AGENT.
		connection.setRequestProperty("User-Agent", mojang ? Installer.USER_AGENT_MOJANG : Installer.USER_AGENT);
		return Channels.newChannel(connection.getInputStream());
	}

	public static void downloadFile(String url, File file, boolean mojang) throws IOException{
		try(ReadableByteChannel in = downloadFile(url, mojang); FileOutputStream out = new FileOutputStream(file)){
			// Position 0 with count Long.MAX_VALUE asks for the whole stream from the start of the
			// file, which the FileOutputStream has already emptied.
			out.getChannel().transferFrom(in, 0, Long.MAX_VALUE);
		}
	}

	public static File getWorkingDirectory(){
		// "." is used only when user.home is unset.
		String userHome = System.getProperty("user.home", ".");
		switch(getPlatform()){
			case WINDOWS:
				String appData = System.getenv("APPDATA");
				// If APPDATA is not set, the folder falls back to the user's home.
				return new File(appData != null ? appData : userHome, ".minecraft");
			case MACOS:
				return new File(userHome, "Library/Application Support/minecraft");
			default:
				return new File(userHome, ".minecraft");
		}
	}

	public static OS getPlatform(){
		String osName = System.getProperty("os.name").toLowerCase();
		if(osName.contains("win")) return OS.WINDOWS;
		if(osName.contains("mac")) return OS.MACOS;
		return OS.OTHER;
	}

	/**
	 * Children are deleted first, depth first. For a plain file, listFiles gives null and only the
	 * file itself is deleted. The result is true also for a path that never existed.
	 */
	public static boolean deleteDir(File dir){
		File[] files = dir.listFiles();
		if(files != null){
			for(File file : files) deleteDir(file);
		}
		dir.delete();
		return !dir.exists();
	}

	public static String readFile(File file) throws IOException{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void copyFile(File src, File dst, StatusHandler statusHandler){
		try{
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}catch(IOException e){
			Installer.getLogger().log(Level.SEVERE, "Couldn't copy " + src + " to " + dst, e);
			// The log gets the full paths and the stack trace, and the user only the file name;
			// the caller learns of the failure only through handleError.
			statusHandler.handleError("Couldn't copy " + src.getName() + "! " + e.getMessage());
		}
	}

	/**
	 * Downloads the vanilla jar of the version again
	 */
	public static boolean reinstallVersion(Version version, StatusHandler statusHandler){
		File fileJarMc = new File(getWorkingDirectory(), "versions/" + version.getMcVersion() + "/" + version.getMcVersion() + ".jar");
		// The percent passed here is -1, not a value in 0..100.
		statusHandler.handleProgress(-1, "Downloading vanilla " + version.getMcVersion() + " jar again..");
		try{
			downloadFile(version.getMcUrl(), fileJarMc, true);
			return true;
		}catch(IOException e){
			Installer.getLogger().log(Level.SEVERE, "Couldn't download vanilla jar again!", e);
			// A failure is logged only: handleError is not called, and the caller gets false.
			return false;
		}
	}
}
