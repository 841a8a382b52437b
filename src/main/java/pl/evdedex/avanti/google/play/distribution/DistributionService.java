/*
 * Fetches everything from one base URL taken from settings. The JSON catalog is downloaded whole
 * and turned into descriptors, while archives and preview images are handed back as an open
 * connection or stream for the caller to read. Paths are appended to the base URL as is.
 */
package pl.evdedex.avanti.google.play.distribution;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.avanti.google.play.configuration.SettingsService;
import pl.evdedex.avanti.google.play.model.vo.FolioDescriptor;

/**
 * Reads the catalog, the folio archives and the preview images from the distribution server.
 */
@Singleton
public class DistributionService {
	private final SettingsService _settingsService;

	@Inject
	public DistributionService(SettingsService settingsService) {
		_settingsService = settingsService;
	}

	/**
	 * The folios the server offers now.
	 */
	public List<FolioDescriptor> getCatalog() throws IOException, JSONException, ParseException {
		// The whole body is read into memory and decoded as UTF-8 before parsing; the top-level
		// object must hold a folios array, or getJSONArray throws.
		InputStream input = open("catalog.json");
		JSONArray folios = new JSONObject(new String(ByteStreams.toByteArray(input), "UTF-8")).getJSONArray("folios");
		input.close();

		// A date must be a four-digit year, month and day joined by hyphens; one malformed date
		// throws ParseException and fails the whole catalog.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		List<FolioDescriptor> catalog = new ArrayList<FolioDescriptor>();
		for (int i = 0; i < folios.length(); i++) {
			JSONObject json = folios.getJSONObject(i);
			FolioDescriptor descriptor = new FolioDescriptor();
			// id is required, and its absence throws JSONException. The other string fields
			// default to null, the flags to false and version to 0.
			descriptor.id = json.getString("id");
			descriptor.productId = json.optString("productId", null);
			descriptor.magazineTitle = json.optString("magazineTitle", null);
			descriptor.folioNumber = json.optString("folioNumber", null);
			// A folio without a date gets null rather than a parsed value.
			descriptor.date = json.has("date") ? dateFormat.parse(json.getString("date")) : null;
			descriptor.isFree = json.optBoolean("isFree");
			descriptor.isStage = json.optBoolean("isStage");
			descriptor.price = json.optString("price", null);
			descriptor.version = json.optInt("version");
			catalog.add(descriptor);
		}
		return catalog;
	}

	/**
	 * The connection to the folio's archive; reading a missing one throws FileNotFoundException.
	 */
	public URLConnection openFolioArchive(String folioId) throws IOException {
		// openConnection does not read anything yet, so the caller can inspect or configure the
		// connection before pulling data.
		return new URL(_settingsService.getDistributionServerUrl() + "folios/" + folioId + ".zip").openConnection();
	}

	/**
	 * Opens the folio's preview image; the caller closes it.
	 */
	public InputStream getPreviewImage(String folioId) throws IOException {
		return open("previews/" + folioId + ".png");
	}

	/**
	 * Opens a file of the server; a missing one throws FileNotFoundException.
	 */
	private InputStream open(String path) throws IOException {
		return new URL(_settingsService.getDistributionServerUrl() + path).openStream();
	}
}
