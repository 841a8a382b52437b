package pl.evdedex.avanti.google.play.utils.factories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens file streams.
 */
@Singleton
public class StreamFactory {

	@Inject
	public StreamFactory() {
	}

	public InputStream createFileInputStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	public OutputStream createFileOutputStream(File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}
}
