/*
 * Wraps file creation and recursive deletion behind an injectable instance.
 */
package pl.evdedex.avanti.google.play.utils;

import java.io.File;
import java.io.FileFilter;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils {

	@Inject
	public FileUtils() {
	}

	public File createFile(String path) {
		return new File(path);
	}

	public File createFile(File parent, String name) {
		return new File(parent, name);
	}

	/**
	 * Deletes the file, or the folder with all it holds. A filter limits the delete to what it
	 * accepts; null deletes everything.
	 */
	public void recursiveDelete(File file, FileFilter filter) {
		// The filter is tested on every entry, the starting one included, so a rejected folder
		// keeps everything inside it.
		if (filter != null && !filter.accept(file)) {
			return;
		}
		// listFiles gives null for a plain file; children go first because a folder must be empty
		// before delete can remove it.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				recursiveDelete(child, filter);
			}
		}
		file.delete();
	}
}
