/*
 * Limits how many callables run at once on the background executor and picks the next by priority.
 * Each Task is both the Runnable given to the executor and the future given back; when its run
 * ends it frees its slot and starts the next queued task. The queue, the running list, the counter
 * and each task's thread and preempted flag are shared by caller and pool threads and are touched
 * only under the scheduler's monitor.
 */
package pl.evdedex.avanti.google.play.utils.concurrent;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;

/**
 * Runs tasks on the executor, at most a given number at a time: the greatest priority first and,
 * among equal ones, in the order they came. With preemption allowed, a task that outranks the
 * lowest running one interrupts it; if that task then fails, as an interrupted task does, it goes
 * back to the queue and runs again, while a result it still produces is kept.
 */
public class PrioritizedTaskScheduler<T extends Comparable<? super T>> {

	public enum PreemptionOptions {
		ALLOWED
	}

	private final BackgroundExecutor _executor;
	private final int _maxRunning;
	private final PreemptionOptions _preemptionOptions;

	/* guarded by this */ private final PriorityQueue<Task<?>> _queue = new PriorityQueue<Task<?>>();
	/* guarded by this */ private final List<Task<?>> _running = new ArrayList<Task<?>>();
	/* guarded by this */ private long _taskCount = 0;

	public PrioritizedTaskScheduler(BackgroundExecutor executor, int maxRunning, PreemptionOptions preemptionOptions) {
		_executor = executor;
		_maxRunning = maxRunning;
		_preemptionOptions = preemptionOptions;
	}

	/**
	 * Queues the callable. Cancelling the future takes the task off the queue, or interrupts it
	 * while it runs.
	 */
	public synchronized <V> ListenableFuture<V> schedule(Callable<V> callable, T priority) {
		// The rising number breaks ties among equal priorities, so of two equal tasks the first
		// scheduled runs first.
		Task<V> task = new Task<V>(callable, priority, _taskCount++);
		_queue.add(task);
		// Collections.max picks the running task that sorts last: the lowest priority and, among
		// equals, the newest. The new task carries the greatest number, so an equal priority never
		// preempts, only a greater one. Example: with one slot running priority 1, scheduling
		// priority 3 gives 1.compareTo(3) = -1, and the running task is interrupted. A running
		// task whose thread has not yet started is left alone.
		if (_preemptionOptions == PreemptionOptions.ALLOWED && _running.size() >= _maxRunning) {
			Task<?> lowest = Collections.max(_running);
			if (task.compareTo(lowest) < 0 && lowest._thread != null) {
				lowest._preempted = true;
				lowest._thread.interrupt();
			}
		}
		startNext();
		return task;
	}

	/**
	 * Fills free slots from the head of the queue; a task counts as running from the moment it is
	 * handed to the executor. With maxRunning of zero or less nothing ever starts.
	 */
	private synchronized void startNext() {
		while (_running.size() < _maxRunning && !_queue.isEmpty()) {
			Task<?> task = _queue.poll();
			_running.add(task);
			_executor.execute(task);
		}
	}

	private class Task<V> extends AbstractFuture<V> implements Runnable, Comparable<Task<?>> {

		private final Callable<V> _callable;
		private final T _priority;
		private final long _number;
		/* guarded by the scheduler */ private Thread _thread;
		/* guarded by the scheduler */ private boolean _preempted;

		Task(Callable<V> callable, T priority, long number) {
			_callable = callable;
			_priority = priority;
			_number = number;
		}

		@Override
		public void run() {
			synchronized (PrioritizedTaskScheduler.this) {
				_thread = Thread.currentThread();
			}
			V value = null;
			Throwable failure = null;
			try {
				// A task cancelled after leaving the queue skips the callable; completing it below
				// has no effect on the already finished future.
				if (!isDone()) {
					value = _callable.call();
				}
			} catch (Throwable e) {
				failure = e;
			}
			boolean requeued;
			synchronized (PrioritizedTaskScheduler.this) {
				// Clears an interrupt meant for this task before the thread goes back to the pool
				Thread.interrupted();
				_thread = null;
				_running.remove(this);
				// A requeued task keeps its number, so it goes back ahead of later tasks of equal
				// priority, and its future stays pending until a later run settles it.
				requeued = _preempted && failure != null && !isDone();
				_preempted = false;
				if (requeued) {
					_queue.add(this);
				}
				startNext();
			}
			// The future is completed outside the lock and after the next task was started, so
			// listeners run without holding the scheduler's monitor.
			if (!requeued) {
				if (failure == null) {
					set(value);
				} else {
					setException(failure);
				}
			}
		}

		@Override
		protected void interruptTask() {
			synchronized (PrioritizedTaskScheduler.this) {
				if (_thread != null) {
					_thread.interrupt();
				}
			}
		}

		@Override
		protected void afterDone() {
			// Runs whenever the future completes, cancelled or not; it matters for a task
			// cancelled while queued, which would otherwise take a slot when polled.
			synchronized (PrioritizedTaskScheduler.this) {
				_queue.remove(this);
			}
		}

		// Greater priorities come first, then earlier tasks
		@Override
		public int compareTo(Task<?> other) {
			// Example: priorities 5 (task 0), 9 (task 1) and 5 (task 2) leave the queue as 9, then
			// the 5 of task 0, then the 5 of task 2.
			int result = other._priority.compareTo(_priority);
			return result != 0 ? result : Long.compare(_number, other._number);
		}
	}
}
