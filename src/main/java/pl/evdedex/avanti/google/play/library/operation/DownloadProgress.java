/*
 * Holds four byte counters for a download: total, downloaded, validated and extracted, all
 * starting at zero except the total. Only the downloaded count has a setter. The validated and
 * extracted counts change only when override on another instance writes them into this one. equals
 * and hashCode use all four counters, so two progress objects are equal exactly when every counter
 * matches.
 */
package pl.evdedex.avanti.google.play.library.operation;

public class DownloadProgress {

	private long _totalBytes = 0;
	private long _bytesDownloaded = 0;
	private long _bytesValidated = 0;
	private long _bytesExtracted = 0;


	public DownloadProgress(long totalBytesToDownload) {
		_totalBytes = totalBytesToDownload;
	}

	protected void setBytesDownloaded(long bytesDownloaded) {
		this._bytesDownloaded = bytesDownloaded;
	}

	
	public long getTotalBytes() {
		return _totalBytes;
	}
	
	public long getBytesDownloaded() {
		return _bytesDownloaded;
	}

	public long getBytesValidated() {
		return _bytesValidated;
	}

	public long getBytesExtracted() {
		return _bytesExtracted;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XOR of its high and low 32 bits, then combined with the
		// usual multiply-by-31 mixing.
		result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
		result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
		result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
		result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is used instead of instanceof, so a subclass instance never equals a plain
		// DownloadProgress.
		if (getClass() != obj.getClass())
			return false;
		DownloadProgress other = (DownloadProgress) obj;
		if (_bytesDownloaded != other._bytesDownloaded)
			return false;
		if (_bytesExtracted != other._bytesExtracted)
			return false;
		if (_bytesValidated != other._bytesValidated)
			return false;
		if (_totalBytes != other._totalBytes) 
			return false;
		return true;
	}
		
	/**
	 * Writes into target, not this. Each null argument makes target take this object's value for
	 * that counter. For example, override(p, null, 500L, null, null) sets p's downloaded bytes to
	 * 500 and copies total, validated and extracted from this.
	 */
	protected void override(DownloadProgress target, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated) {
		target._totalBytes = (totalBytes != null) ? totalBytes : _totalBytes;
		target._bytesDownloaded = (bytesDownloaded != null) ? bytesDownloaded : _bytesDownloaded;
		// The parameter list gives extracted before validated, but each argument still lands on
		// its matching field.
		target._bytesValidated = (bytesValidated != null) ? bytesValidated : _bytesValidated;
		target._bytesExtracted= (bytesExtracted != null) ? bytesExtracted : _bytesExtracted;
		}
}
