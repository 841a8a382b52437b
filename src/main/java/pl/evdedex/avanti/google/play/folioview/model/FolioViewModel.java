/*
 * Holds the folio on the reading screen in one shared singleton, and announces each replacement
 * through a signal that carries the old and new folio.
 */
package pl.evdedex.avanti.google.play.folioview.model;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.signal.ChangeSignalMessage;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.signal.SignalFactory;

/**
 * The folio being read; null while no reading screen is open.
 */
@Singleton
public class FolioViewModel {
	private final SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal;
	private Folio _currentFolio;

	@Inject
	public FolioViewModel(SignalFactory signalFactory) {
		_currentFolioChangedSignal = signalFactory.createSignal();
	}

	public Folio getCurrentFolio() {
		return _currentFolio;
	}

	/**
	 * Dispatches on every call, even when the same folio is set again. The field is updated before
	 * the dispatch, so handlers calling getCurrentFolio already see the new folio.
	 */
	public void setCurrentFolio(Folio folio) {
		Folio oldFolio = _currentFolio;
		_currentFolio = folio;
		_currentFolioChangedSignal.dispatch(new ChangeSignalMessage<Folio>(oldFolio, folio));
	}

	public Signal<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
		return _currentFolioChangedSignal;
	}
}
