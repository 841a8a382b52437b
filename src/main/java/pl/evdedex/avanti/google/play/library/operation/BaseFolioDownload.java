/*
 * The constructor makes the folio the owner, so OperationManager publishes the download as the
 * folio's current state-changing operation, where progress listeners find it. Subclasses report
 * through dispatchProgress, which feeds getProgressSignal.
 */
package pl.evdedex.avanti.google.play.library.operation;

import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;

/**
 * A download of a folio's content, owned by the folio, dispatching its progress P.
 */
public abstract class BaseFolioDownload<P> extends Operation<P> {
	protected final Folio _folio;
	private final SignalFactory.SignalImpl<P> _progressSignal = _signalFactory.createSignal();

	protected BaseFolioDownload(Folio folio) {
		super(true);
		_folio = folio;
		setOwner(folio);
	}

	public Folio getFolio() {
		return _folio;
	}

	public Signal<P> getProgressSignal() {
		return _progressSignal;
	}

	protected void dispatchProgress(P progress) {
		_progressSignal.dispatch(progress);
	}
}
