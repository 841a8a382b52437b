/*
 * Ranks preview loads by reason first and then by the order they were issued in, so a scheduler
 * can run the most urgent load first.
 */
package pl.evdedex.avanti.google.play.library.preview;

/**
 * Orders preview loads: a preview to display before prefetching into memory, that before
 * prefetching to disk, and loads of one reason in the order their generator made them. A greater
 * priority loads first.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

	// From the least urgent
	public enum LoadReason {
		/**
		 * Declaration order gives the ordinals that compareTo compares.
		 */
		DISK_PRE_CACHE,
		MEMORY_PRE_CACHE,
		DISPLAY
	}

	/**
	 * Makes the priorities of one reason, each lower than the one before.
	 */
	public static class PreviewLoadPriorityGenerator {
		private final LoadReason _reason;
		/* guarded by this */ private long _count = 0;

		public PreviewLoadPriorityGenerator(LoadReason reason) {
			_reason = reason;
		}

		/**
		 * Synchronized so that concurrent callers get distinct numbers.
		 */
		public synchronized PreviewLoadPriority next() {
			return new PreviewLoadPriority(_reason, _count++);
		}
	}

	private final LoadReason _reason;
	private final long _number;

	private PreviewLoadPriority(LoadReason reason, long number) {
		_reason = reason;
		_number = number;
	}

	@Override
	public int compareTo(PreviewLoadPriority other) {
		int result = _reason.compareTo(other._reason);
		// The number comparison is reversed: for DISPLAY #3 against DISPLAY #5, Long.compare(5, 3)
		// is 1, so #3 ranks higher.
		return result != 0 ? result : Long.compare(other._number, _number);
	}
}
