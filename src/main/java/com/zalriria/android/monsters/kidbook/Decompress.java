/*
 * Reads the zip entry by entry and resolves each name against the target folder. Any entry whose
 * canonical path falls outside that folder is refused; the rest become folders or have their bytes
 * streamed into place. The book name is taken from the first entry only. copy closes each output
 * file but leaves the zip stream open for the next entry.
 */
package com.zalriria.android.monsters.kidbook;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a downloaded kidbook zip under the kidbooks folder. The zip holds one book folder
 * (<book>/_book.json, <book>/backgrounds/..., <book>/sounds/...); unzip() returns its name.
 */
public class Decompress {
	private static final String TAG = "Decompress";
	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public String unzip() throws IOException {
		String bookName = null;
		File target = new File(location);
		target.mkdirs();
		// The trailing separator keeps a sibling folder such as kidbooks2 from passing the prefix
		// test for kidbooks.
		String targetPath = target.getCanonicalPath() + File.separator;

		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				File out = new File(target, ze.getName());
				// Entries may not leave the kidbooks folder
				if (!out.getCanonicalPath().startsWith(targetPath)) {
					throw new IOException("Entry outside the target folder: " + ze.getName());
				}
				if (bookName == null) {
					// A first entry bear/_book.json gives bear; an empty zip returns null.
					bookName = ze.getName().split("/")[0];
				}
				Log.v(TAG, "Unzipping " + ze.getName());
				if (ze.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					copy(zin, new FileOutputStream(out));
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
		return bookName;
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		try {
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
