/*
 * Every caller shares the one pool behind this singleton.
 */
package pl.evdedex.avanti.google.play.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs work off the UI thread on a shared pool of daemon threads.
 */
@Singleton
public class BackgroundExecutor implements Executor {
	/**
	 * A cached pool starts a new thread whenever none is idle and sets no upper bound; idle
	 * threads are reused, and daemon threads do not keep the JVM alive.
	 */
	private final ExecutorService _executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "BackgroundExecutor");
			thread.setDaemon(true);
			return thread;
		}
	});

	@Inject
	public BackgroundExecutor() {
	}

	@Override
	public void execute(Runnable runnable) {
		_executor.execute(runnable);
	}
}
