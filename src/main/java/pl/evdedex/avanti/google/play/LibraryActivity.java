/*
 * Hosts the library page and ties it to the native services fetched from the application graph.
 * onCreate wires the WebView with the JavaScript bridge and a request interceptor, sets up the
 * preview provider, subscribes to the library view model's changes and starts a library update;
 * onDestroy undoes the subscription and the bridge. Preview image requests from the page are
 * answered synchronously from the preview provider, while the change handler keeps the provider's
 * caches aimed at the folios on show. Sign-in runs on the background executor and reports a
 * refusal back on the UI thread, and the options menu offers sign-out only while signed in.
 */
package pl.evdedex.avanti.google.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import dagger.ObjectGraph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.entitlement.exceptions.EntitlementException;
import pl.evdedex.avanti.google.play.image.RefCountedBitmap;
import pl.evdedex.avanti.google.play.jsapi.LibraryApiMediator;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.library.model.LibraryViewModel;
import pl.evdedex.avanti.google.play.library.operation.LibraryUpdate;
import pl.evdedex.avanti.google.play.library.operation.OperationManager;
import pl.evdedex.avanti.google.play.library.operation.SignOut;
import pl.evdedex.avanti.google.play.library.preview.FolioPreviewProvider;
import pl.evdedex.avanti.google.play.library.preview.PreviewDescriptor;
import pl.evdedex.avanti.google.play.library.preview.PreviewLoadPriority;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.model.Orientation;
import pl.evdedex.avanti.google.play.signal.Signal;
import pl.evdedex.avanti.google.play.utils.AssetUtils;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;

/**
 * The library screen: the HTML library in a WebView that talks to the native services through
 * its mediator. The library is updated when the screen opens. The page's image requests for
 * {@link #PREVIEW_URL}&lt;folio id&gt; are answered with the folio's preview, {@link #PREVIEW_WIDTH_DP}
 * wide, and the displayable folios' previews are prefetched.
 */
public class LibraryActivity extends Activity {
	/**
	 * Name under which the mediator is exposed to page scripts; the reading screen registers its
	 * own mediator under this same name.
	 */
	public static final String BRIDGE_NAME = "nativeBridge";
	/**
	 * Prefix that marks a page request as a preview request; the URL's last path segment is taken
	 * as the folio id, so a request for this prefix followed by abc asks for folio abc.
	 */
	public static final String PREVIEW_URL = "file:///android_asset/library/preview/";
	/**
	 * Preview width in density-independent pixels, converted to pixels in onCreate: 160 at density
	 * 1.5 gives 240, and at density 2.0 it gives 320.
	 */
	public static final int PREVIEW_WIDTH_DP = 160;
	/**
	 * Id of the sign-out menu item, matched in onOptionsItemSelected.
	 */
	private static final int MENU_SIGN_OUT = 1;

	private ObjectGraph _graph;
	private EntitlementService _entitlementService;
	private OperationManager _operationManager;
	private LibraryApiMediator _mediator;
	private LibraryViewModel _libraryViewModel;
	private FolioPreviewProvider _previewProvider;
	/**
	 * Pixel width derived from PREVIEW_WIDTH_DP; the same width goes to the cache setting and to
	 * every preview request, so requests can be served from what was cached.
	 */
	private int _previewWidth;
	/**
	 * Hands out load priorities for display requests; every preview request from the page takes
	 * the next one.
	 */
	private final PreviewLoadPriority.PreviewLoadPriorityGenerator _displayPriorities =
			new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISPLAY);

	/**
	 * Prefetches the previews of the displayable folios, in their order, and trims the others.
	 */
	private final Signal.Handler<Void> _displayableFoliosHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void nothing) {
			List<Folio> displayableFolios = _libraryViewModel.getDisplayableFolios();
			// The same list goes to both caches, so the disk cache and the memory cache are set to
			// the same folios.
			_previewProvider.setFoliosToCacheOnDisk(displayableFolios);
			_previewProvider.setFoliosToCacheInMemory(displayableFolios);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on MainApplication.onCreate having built the graph; Android runs the
		// Application's onCreate before any activity is created.
		_graph = MainApplication.getApplication().getApplicationGraph();
		_entitlementService = _graph.get(EntitlementService.class);
		_operationManager = _graph.get(OperationManager.class);

		WebView webView = new WebView(this);
		// The page reaches the native side through the bridge from script, so JavaScript must be
		// enabled before the page loads.
		webView.getSettings().setJavaScriptEnabled(true);
		_mediator = new LibraryApiMediator(webView);
		// Registered before loadUrl below, so the bridge object is present when the page first
		// loads.
		webView.addJavascriptInterface(_mediator, BRIDGE_NAME);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				Uri url = request.getUrl();
				return url.toString().startsWith(PREVIEW_URL) ? getPreviewResponse(url.getLastPathSegment()) : null;
			}
		});
		setContentView(webView);
		// Without the HTML library in the assets nothing is loaded, but the preview setup and the
		// library update below still run.
		if (_graph.get(AssetUtils.class).isHtmlLibraryAvailable()) {
			webView.loadUrl("file:///android_asset/library/index.html");
		}

		// The displayable folios follow the library from its first update on.
		_previewWidth = Math.round(PREVIEW_WIDTH_DP * getResources().getDisplayMetrics().density);
		_previewProvider = _graph.get(FolioPreviewProvider.class);
		// Previews are requested in portrait below, so portrait is the orientation given high
		// priority for prefetching.
		_previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
		_previewProvider.setPortraitWidthToCache(_previewWidth);
		_libraryViewModel = _graph.get(LibraryViewModel.class);
		// Subscribed before the update is started, so the handler is already in place when the
		// update changes the library.
		_libraryViewModel.getChangedSignal().add(_displayableFoliosHandler);
		_operationManager.execute(new LibraryUpdate());
	}

	@Override
	protected void onDestroy() {
		// Removes the handler, so changes to the view model no longer reach this destroyed
		// activity's provider calls.
		_libraryViewModel.getChangedSignal().remove(_displayableFoliosHandler);
		_mediator.deactivate();
		super.onDestroy();
	}

	/**
	 * The folio's portrait preview as PNG, loaded for display; none (404) for an unknown folio or
	 * one without a preview. Called on the WebView's own thread, so it waits for the load.
	 */
	private WebResourceResponse getPreviewResponse(String folioId) {
		// The folio is looked up by the id taken from the URL; an id not in the library leaves
		// preview null and yields the 404 response below.
		Folio folio = _graph.get(LibraryModel.class).getFolios().get(folioId);
		RefCountedBitmap preview = null;
		if (folio != null) {
			// The future is created with the next display priority and then submitted; get below
			// waits for that submission to finish.
			FolioPreviewProvider.RequestFuture future = _previewProvider.getPreviewFuture(
					new PreviewDescriptor(folio, Orientation.PORTRAIT, _previewWidth, 0), _displayPriorities.next());
			_previewProvider.submit(future);
			try {
				// Blocks until the load finishes. Any failure, interruption included, is logged
				// and treated as no preview.
				preview = future.get();
			} catch (Exception e) {
				DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Can't load the preview of %s", folioId);
			}
		}
		if (preview == null) {
			return new WebResourceResponse("image/png", null, 404, "Not Found", null, null);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes the whole bitmap into memory; PNG is lossless, so the quality value of 100 has
		// no effect on the result.
		preview.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
		// Released only after compress has read the pixels, so the bitmap stays valid while it is
		// encoded.
		preview.release();
		return new WebResourceResponse("image/png", null, new ByteArrayInputStream(png.toByteArray()));
	}

	/**
	 * Asks for a user name and password and signs in with them; a refusal is shown.
	 */
	public void showAuthentication() {
		final EditText userName = new EditText(this);
		userName.setHint(R.string.sign_in_user_name);
		final EditText password = new EditText(this);
		password.setHint(R.string.sign_in_password);
		// Masks the characters typed into the password field.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(userName);
		layout.addView(password);

		new AlertDialog.Builder(this)
				.setTitle(R.string.sign_in)
				.setView(layout)
				.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The fields are read when the button is pressed; the blocking work is
						// handed to signIn, which leaves the UI thread.
						signIn(userName.getText().toString(), password.getText().toString());
					}
				})
				.setNegativeButton(R.string.generic_cancel, null)
				.show();
	}

	private void signIn(final String userName, final String password) {
		// Sign-in waits on the server, so it runs on the background executor instead of the UI
		// thread.
		_graph.get(BackgroundExecutor.class).execute(new Runnable() {
			@Override
			public void run() {
				try {
					_entitlementService.signIn(userName, password);
					// Reached only when signIn did not throw; the library is updated again for the
					// newly signed-in user.
					_operationManager.execute(new LibraryUpdate());
				} catch (EntitlementException e) {
					// Dialogs must be shown on the UI thread, so the refusal is posted there from
					// the background thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(LibraryActivity.this)
									.setTitle(R.string.sign_in)
									.setMessage(R.string.sign_in_refused)
									.setPositiveButton(R.string.generic_ok, null)
									.show();
						}
					});
				}
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared, so sign-out appears or disappears as the
		// signed-in state changes.
		menu.clear();
		if (_entitlementService.isAuthenticated()) {
			menu.add(Menu.NONE, MENU_SIGN_OUT, Menu.NONE, R.string.sign_out);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SIGN_OUT) {
			// SignOut is taken from the graph rather than constructed, so the graph supplies its
			// injected dependencies.
			_operationManager.execute(_graph.get(SignOut.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
