/*
 * Opens the folio named in the intent, looked up in the library model, and shows its articles one
 * page at a time in a WebView with the reading bridge. onCreate lists the article folders in name
 * order and queues a parse for each. Every parse's work-done signal re-shows the current position
 * on the UI thread, so a page appears once the current article's pages are known. Touch events go
 * through a gesture detector taken from an extended graph built with this activity, and its fling
 * and scale callbacks move the position or scale the WebView. The folio stays set in the shared
 * view model until onDestroy clears it.
 */
package pl.evdedex.avanti.google.play.folioview;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;

import dagger.ObjectGraph;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.evdedex.avanti.google.play.LibraryActivity;
import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.folioview.gesture.FolioViewGestureDetector;
import pl.evdedex.avanti.google.play.folioview.gesture.FolioViewGestureListener;
import pl.evdedex.avanti.google.play.folioview.model.FolioViewModel;
import pl.evdedex.avanti.google.play.jsapi.ReadingApiMediator;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.library.operation.ArticleParse;
import pl.evdedex.avanti.google.play.library.operation.Operation;
import pl.evdedex.avanti.google.play.library.operation.OperationManager;
import pl.evdedex.avanti.google.play.model.Article;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.signal.Signal;

/**
 * The reading screen of an installed folio: its articles are the folders under articles/, each
 * parsed from its Folio.xml; the current article's current page is shown. A horizontal fling goes
 * to the next or previous article's first page, a vertical one up to the article's next page or
 * down to its previous one, and a pinch zooms.
 */
public class FolioViewActivity extends Activity implements FolioViewGestureListener {
	/**
	 * Intent extra holding the id of the folio to open; the id must be present in the library
	 * model.
	 */
	public static final String EXTRA_FOLIO_ID = "folioId";

	private FolioViewModel _folioViewModel;
	private FolioViewGestureDetector _gestureDetector;
	private WebView _webView;
	private ReadingApiMediator _mediator;
	/**
	 * Articles in folder-name order; indexes into this list are the article positions.
	 */
	private final List<Article> _articles = new ArrayList<Article>();
	/**
	 * Current position; both start at the first article's first page.
	 */
	private int _currentArticle = 0;
	private int _currentPage = 0;
	/**
	 * Accumulated scale applied to the WebView; 1 means unscaled.
	 */
	private float _zoom = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
		// The detector comes from the application graph extended with a module built around this
		// activity.
		_gestureDetector = graph.plus(new FolioViewModule(this)).get(FolioViewGestureDetector.class);
		Folio folio = graph.get(LibraryModel.class).getFolios().get(getIntent().getStringExtra(EXTRA_FOLIO_ID));
		_folioViewModel = graph.get(FolioViewModel.class);
		_folioViewModel.setCurrentFolio(folio);

		_webView = new WebView(this);
		_webView.getSettings().setJavaScriptEnabled(true);
		_mediator = new ReadingApiMediator(_webView);
		_webView.addJavascriptInterface(_mediator, LibraryActivity.BRIDGE_NAME);
		setContentView(_webView);

		File[] folders = new File(folio.getLocalRoot(), "articles").listFiles();
		// Sorted by path, so the order is by name as text: folders 1, 2 and 10 sort as 1, 10, 2.
		Arrays.sort(folders);
		OperationManager operationManager = graph.get(OperationManager.class);
		for (File folder : folders) {
			Article article = new Article(folio, folder.getName(), folder);
			_articles.add(article);
			// The handler is added before execute, so even a parse that finishes at once reaches
			// it.
			ArticleParse parse = new ArticleParse(article, false);
			parse.getWorkDoneSignal().add(_articleParsedHandler);
			operationManager.execute(parse);
		}
	}

	private final Signal.Handler<Operation<Void>> _articleParsedHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> operation) {
			// The signal may be dispatched off the UI thread, so showing the page is posted to the
			// UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Re-shows the current position rather than the article just parsed, so a
					// parse of another article simply reloads the same page.
					showArticle(_currentArticle, _currentPage);
				}
			});
		}
	};

	/**
	 * Shows the article's page once the article has been parsed; a page past either end of the
	 * article is not moved to.
	 */
	private void showArticle(int index, int page) {
		// An index outside the list or a negative page is ignored. Page 0 is always accepted, so
		// an unparsed or empty article can still become current; with 3 pages, page 2 is accepted
		// and page 3 refused.
		if (index >= 0 && index < _articles.size() && page >= 0 && (page == 0 || page < _articles.get(index).getPages().size())) {
			_currentArticle = index;
			_currentPage = page;
			Article article = _articles.get(index);
			// An article with no pages yet keeps the new position but loads nothing; a later parse
			// signal shows it.
			if (!article.getPages().isEmpty()) {
				setTitle(article.getTitle());
				_webView.loadUrl("file://" + article.getPages().get(page).getAbsolutePath());
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The non-short-circuit OR lets both the detector and normal dispatch see every event; the
		// event counts as handled if either took it.
		return _gestureDetector.onTouchEvent(event) | super.dispatchTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		_folioViewModel.setCurrentFolio(null);
		_mediator.deactivate();
		super.onDestroy();
	}

	@Override
	public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
		// A tie counts as vertical. An upward fling (negative velocityY) goes to the next page and
		// a downward one to the previous; a leftward fling (negative velocityX) goes to the next
		// article at page 0.
		if (Math.abs(velocityX) <= Math.abs(velocityY)) {
			showArticle(_currentArticle, _currentPage + (velocityY < 0 ? 1 : -1));
		} else {
			showArticle(_currentArticle + (velocityX < 0 ? 1 : -1), 0);
		}
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Scale factors multiply, so pinches of 1.5 and then 0.5 leave a zoom of 0.75.
		_zoom *= detector.getScaleFactor();
		_webView.setScaleX(_zoom);
		_webView.setScaleY(_zoom);
		return true;
	}

	/**
	 * Ends a gesture: an article zoomed out below its page size returns to it.
	 */
	@Override
	public boolean onUp(MotionEvent event) {
		// Only a zoom below 1 is reset; a zoom above 1 stays after the fingers lift.
		if (_zoom < 1) {
			_zoom = 1;
			_webView.setScaleX(_zoom);
			_webView.setScaleY(_zoom);
		}
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning true lets the scale gesture go on, so onScale receives its updates.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}
}
