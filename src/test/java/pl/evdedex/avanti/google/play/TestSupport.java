package pl.evdedex.avanti.google.play;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dagger.ObjectGraph;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import pl.evdedex.avanti.google.play.configuration.SettingsService;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.library.operation.Operation;
import pl.evdedex.avanti.google.play.library.operation.OperationManager;
import pl.evdedex.avanti.google.play.signal.Signal;

import stubserver.StandInServer;

/**
 * What the tests share: the started application's graph and the stand-in server.
 */
public class TestSupport {

	public static <T> T get(Class<T> type) {
		// Returns objects from the application's own graph, so tests observe the same instances
		// the app works with.
		return MainApplication.getApplication().getApplicationGraph().get(type);
	}

	/**
	 * A library model built anew by a new graph, so it holds what the database holds.
	 */
	public static LibraryModel reloadedLibrary() {
		// A new ApplicationModule and graph share no instances with the application's graph, so
		// tests compare the result with the live model to check what was saved.
		return ObjectGraph.create(new ApplicationModule(MainApplication.getApplication())).get(LibraryModel.class);
	}

	/**
	 * Starts the stand-in server at the address the settings name, on the given content.
	 */
	public static StandInServer startServer(File content) throws IOException {
		// The address comes from the same string resource the app reads, so nothing in the app has
		// to change for it to reach the server.
		return new StandInServer(content, MainApplication.getAppContext().getString(R.string.settings_entitlement_server_url));
	}

	public static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		// Files.write creates or truncates the file, so writing again replaces earlier content.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Waits for background work, running what it posts to the UI thread meanwhile.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Ten-second budget; fail throws AssertionError, which ends the loop.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			// Running queued main-thread tasks is what lets conditions that depend on UI-thread
			// callbacks become true; the short sleep gives background threads time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Collects what the signal dispatches.
	 */
	public static <T> List<T> record(Signal<T> signal) {
		final List<T> dispatched = new ArrayList<T>();
		// The returned list grows as the signal dispatches, so callers read it after awaiting.
		signal.add(dispatched::add);
		return dispatched;
	}

	/**
	 * Runs the operation as the program does, through OperationManager, and waits until it has
	 * been removed.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <T extends Operation<?>> T run(T operation) throws Exception {
		// The flag is set by a handler attached to the removed signal before execute is called, so
		// even an operation that ends at once is not missed. The operation is returned so callers
		// can read getThrowable.
		AtomicBoolean removed = new AtomicBoolean();
		((Operation) operation).getRemovedSignal().add((Signal.Handler) value -> removed.set(true));
		get(OperationManager.class).execute(operation);
		await(removed::get);
		return operation;
	}

	/**
	 * Sets the content-viewer flag that settings otherwise read from resources.
	 */
	public static void setContentViewer(SettingsService settings, boolean contentViewer) throws Exception {
		// Reflection finds the private field by name, so renaming _adobeContentViewer makes this
		// fail at run time with NoSuchFieldException.
		java.lang.reflect.Field field = SettingsService.class.getDeclaredField("_adobeContentViewer");
		field.setAccessible(true);
		field.set(settings, contentViewer);
	}

	public static void catalog(File content, String... folios) throws IOException {
		// Folio strings are joined into the folios array; catalog(dir, "{'id': 'a'}", "{'id':
		// 'b'}") writes {'folios': [{'id': 'a'},{'id': 'b'}]}.
		write(new File(content, "catalog.json"), "{'folios': [" + String.join(",", folios) + "]}");
	}

	/**
	 * A folio archive whose entries each hold 40 KB.
	 */
	public static File zip(File file, String... entries) throws Exception {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (String entry : entries) {
			zip.putNextEntry(new ZipEntry(entry));
			// Each entry is 40000 zero bytes, so two entries extract to 80000 bytes.
			zip.write(new byte[40000]);
		}
		// Closing writes the archive's central directory, without which it could not be read.
		zip.close();
		return file;
	}

	/**
	 * A 40 x 60 preview image for each folio, where the distribution server serves previews.
	 */
	public static void previews(File content, String... folioIds) throws IOException {
		new File(content, "previews").mkdirs();
		for (String id : folioIds) {
			// Each image goes to previews/<id>.png, the key previewRequests looks up.
			ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", new File(content, "previews/" + id + ".png"));
		}
	}

	/**
	 * How often the server was asked for the folio's preview.
	 */
	public static int previewRequests(StandInServer server, String folioId) {
		// getOrDefault gives 0 for a preview never requested.
		return server.fileRequests.getOrDefault("previews/" + folioId + ".png", 0);
	}
}
