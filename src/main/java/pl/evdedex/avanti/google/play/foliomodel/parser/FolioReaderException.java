/*
 * Checked exception for an article description that cannot be parsed, carrying the parser or I/O
 * error as its cause.
 */
package pl.evdedex.avanti.google.play.foliomodel.parser;

/**
 * A Folio.xml that cannot be read.
 */
public class FolioReaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public FolioReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
