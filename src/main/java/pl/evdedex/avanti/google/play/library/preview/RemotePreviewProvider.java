/*
 * Fetches a folio's preview image stream by id from the distribution service and decodes it at the
 * descriptor's width and height; the orientation plays no part in the request.
 */
package pl.evdedex.avanti.google.play.library.preview;

import java.io.IOException;
import java.io.InputStream;

import pl.evdedex.avanti.google.play.distribution.DistributionService;
import pl.evdedex.avanti.google.play.image.BitmapFactory;
import pl.evdedex.avanti.google.play.image.RefCountedBitmap;

/**
 * Loads a folio's preview image from the distribution server, scaled to the descriptor's size.
 */
public class RemotePreviewProvider implements PreviewProvider {

	private final DistributionService _distributionService;
	private final BitmapFactory _bitmapFactory;

	public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
		_distributionService = distributionService;
		_bitmapFactory = bitmapFactory;
	}

	@Override
	public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws IOException {
		InputStream input = _distributionService.getPreviewImage(descriptor.folio.getId());
		try {
			// The stream is closed in finally, also when decoding throws; the returned bitmap
			// carries a hold for the caller.
			return _bitmapFactory.decode(input, descriptor.dimensions.width, descriptor.dimensions.height);
		} finally {
			input.close();
		}
	}
}
