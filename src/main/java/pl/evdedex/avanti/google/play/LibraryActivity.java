package pl.evdedex.avanti.google.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import dagger.ObjectGraph;

import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.entitlement.exceptions.EntitlementException;
import pl.evdedex.avanti.google.play.jsapi.LibraryApiMediator;
import pl.evdedex.avanti.google.play.library.model.LibraryViewModel;
import pl.evdedex.avanti.google.play.library.operation.LibraryUpdate;
import pl.evdedex.avanti.google.play.library.operation.OperationManager;
import pl.evdedex.avanti.google.play.library.operation.SignOut;
import pl.evdedex.avanti.google.play.utils.AssetUtils;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;

/**
 * The library screen: the HTML library in a WebView that talks to the native services through
 * its mediator. The library is updated when the screen opens.
 */
public class LibraryActivity extends Activity {
	public static final String BRIDGE_NAME = "nativeBridge";
	private static final int MENU_SIGN_OUT = 1;

	private ObjectGraph _graph;
	private EntitlementService _entitlementService;
	private OperationManager _operationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_graph = MainApplication.getApplication().getApplicationGraph();
		_entitlementService = _graph.get(EntitlementService.class);
		_operationManager = _graph.get(OperationManager.class);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new LibraryApiMediator(webView), BRIDGE_NAME);
		setContentView(webView);
		if (_graph.get(AssetUtils.class).isHtmlLibraryAvailable()) {
			webView.loadUrl("file:///android_asset/library/index.html");
		}

		// The displayable folios follow the library from its first update on.
		_graph.get(LibraryViewModel.class);
		_operationManager.execute(new LibraryUpdate());
	}

	/**
	 * Asks for a user name and password and signs in with them; a refusal is shown.
	 */
	public void showAuthentication() {
		final EditText userName = new EditText(this);
		userName.setHint(R.string.sign_in_user_name);
		final EditText password = new EditText(this);
		password.setHint(R.string.sign_in_password);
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
						signIn(userName.getText().toString(), password.getText().toString());
					}
				})
				.setNegativeButton(R.string.generic_cancel, null)
				.show();
	}

	private void signIn(final String userName, final String password) {
		_graph.get(BackgroundExecutor.class).execute(new Runnable() {
			@Override
			public void run() {
				try {
					_entitlementService.signIn(userName, password);
					_operationManager.execute(new LibraryUpdate());
				} catch (EntitlementException e) {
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
		menu.clear();
		if (_entitlementService.isAuthenticated()) {
			menu.add(Menu.NONE, MENU_SIGN_OUT, Menu.NONE, R.string.sign_out);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SIGN_OUT) {
			_operationManager.execute(_graph.get(SignOut.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
