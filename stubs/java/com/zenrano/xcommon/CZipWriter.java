// Stand-in for the test agent's class (the agent is not in this repo): zips the files of a folder
// whose names match a pattern.
package com.zenrano.xcommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CZipWriter {
	private final String zipPath;
	private ZipOutputStream zip;
	private String regexFileNameToInclude = "^.*$";

	public CZipWriter(String zipPath) {
		this.zipPath = zipPath;
	}

	public void setRegexFileNameToInclude(String regex) {
		regexFileNameToInclude = regex;
	}

	public void zipFolder(String folderPath) {
		try {
			if (zip == null) {
				zip = new ZipOutputStream(new FileOutputStream(zipPath));
			}
			addFolder(new File(folderPath), "");
		} catch (IOException e) {
			System.out.println("zip of " + folderPath + " failed: " + e);
		}
	}

	private void addFolder(File folder, String prefix) throws IOException {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				addFolder(child, prefix + child.getName() + "/");
			} else if (Pattern.matches(regexFileNameToInclude, child.getName())) {
				zip.putNextEntry(new ZipEntry(prefix + child.getName()));
				Files.copy(child.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	public void closeZip() {
		try {
			if (zip != null) {
				zip.close();
			}
		} catch (IOException e) {
			System.out.println("closing " + zipPath + " failed: " + e);
		}
	}
}
