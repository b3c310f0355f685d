package com.syterix.blazemusicplayer.utilities;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Parallel avoids some boiler plate code of ExecutorServices.
 * 
 */
public class Parallel {
	// This is the number of "cores" your phone has.
	private final static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	/**
	 * One pool of twice the core count, shared by every forEach call for the life of the process.
	 */
	private final static ExecutorService forPool = Executors.newFixedThreadPool(NUMBER_OF_CORES * 2);

	/**
	 * Executes a for in parallel.
	 * 
	 * @param elements - list of items to iterate over
	 * @param operation - function to apply to each element
	 */
	public static <T> void forEach(final Collection<T> elements, final Function<T, Void> operation) {
		try {
			// One count per element. An empty collection gives a zero count, and the call returns
			// at once.
			final CountDownLatch countDownLatch = new CountDownLatch(elements.size());
			Collection<Callable<Void>> tasks = new ArrayList<Callable<Void>>();

			for (final T element : elements) {
				tasks.add(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Counted down even when the operation throws, so await() returns.
						try {
							operation.apply(element);
						} finally {
							countDownLatch.countDown();
						}
						return null;
					}
				});
			}

			// invokeAll blocks until every task has finished or thrown.
			forPool.invokeAll(tasks);
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
