// Stand-in for the test agent's class (the agent is not in this repo): file helpers.
package com.zenrano.xcommon.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CFileUtils {

	/** Wraps the path in double quotes when it holds a space. */
	public static String quoteFilePath(String path) {
		return path.indexOf(' ') >= 0 ? "\"" + path + "\"" : path;
	}

	public static String getFilePathWithValidSeparator(String path) {
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	public static String replaceSlashByBackslash(String path) {
		return path.replace('/', '\\');
	}

	/** Leaves an empty file, making its folder when needed. */
	public static void deleteAndTouchFile(File file) {
		deleteFile(file);
		file.getAbsoluteFile().getParentFile().mkdirs();
		try {
			file.createNewFile();
		} catch (IOException e) {
			System.out.println("could not create " + file + ": " + e);
		}
	}

	/** Deletes a file or a folder with its content. */
	public static boolean deleteFile(File file) {
		emptyFolder(file);
		return file.delete();
	}

	public static void emptyFolder(File folder) {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
	}

	/** Copies a file, or a folder with its content; existing files are replaced when overwrite is set. */
	public static void copyFiles(File from, File to, boolean overwrite) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (String name : from.list()) {
				copyFiles(new File(from, name), new File(to, name), overwrite);
			}
		} else if (overwrite || !to.exists()) {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** @return the file of that name in the temporary folder */
	public static File createTmpFile(String name) {
		return new File(System.getProperty("java.io.tmpdir"), name);
	}

	public static File createTmpRandomFile(String prefix) {
		return createTmpRandomFile(prefix, null);
	}

	/** @return a new, uniquely named file in the temporary folder */
	public static File createTmpRandomFile(String prefix, String extension) {
		try {
			return File.createTempFile(prefix, extension == null ? "" : "." + extension);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the file name without its extension */
	public static String getBasename(File file) {
		String name = file.getName();
		return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	/** @return the file name's extension, or null */
	public static String getExtension(File file) {
		String name = file.getName();
		return name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : null;
	}

	/** @return the path without its last element */
	public static String getParentPath(String path, char separator) {
		return path.lastIndexOf(separator) >= 0 ? path.substring(0, path.lastIndexOf(separator)) : "";
	}

	public static String streamToString(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	public static void streamToFile(InputStream in, File file) throws IOException {
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static String FileToString(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
