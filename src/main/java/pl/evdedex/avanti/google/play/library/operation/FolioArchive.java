/*
 * A state-changing operation owned by its folio. It deletes the local root when one is set, clears
 * the installed state with the operation's key, and saves the folio.
 */
package pl.evdedex.avanti.google.play.library.operation;

import javax.inject.Inject;

import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.utils.FileUtils;

/**
 * Deletes a folio's installed content; the folio stays in the library, not installed.
 */
public class FolioArchive extends Operation<Void> {

	@Inject
	FileUtils _fileUtils;

	private final Folio _folio;

	public FolioArchive(Folio folio) {
		super(true);
		_folio = folio;
		setOwner(folio);
	}

	@Override
	protected void doWork() throws Throwable {
		if (_folio.getLocalRoot() != null) {
			_fileUtils.recursiveDelete(_folio.getLocalRoot(), null);
		}
		_folio.setInstalled(_key, null);
		_folio.persist();
	}
}
