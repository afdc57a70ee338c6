/*
 * Builds one EventIteratorCallback that passes each call on to several handlers, in the order
 * given to createChain. In the methods that may throw, an exception from one handler ends the
 * loop, so later handlers miss that call; finallyIterate declares no checked exception and uses
 * forEach.
 */
package ru.torrario.util.core.event;

import java.util.Arrays;
import java.util.Collection;

public abstract class Callbacks {

	protected Callbacks() {
	}

	@SafeVarargs
	public static <E> EventIteratorCallback<E> createChain(EventIteratorCallback<E>... handlers) {
		return new ChainCallback<E>(Arrays.asList(handlers));
	}

	private static class ChainCallback<E> implements EventIteratorCallback<E> {

		private final Collection<EventIteratorCallback<E>> handlers;

		private ChainCallback(Collection<EventIteratorCallback<E>> handlers) {
			this.handlers = handlers;
		}

		@Override
		public void beforeIterate() throws Exception {
			for (EventIteratorCallback<E> handler : handlers) {
				handler.beforeIterate();
			}
		}

		@Override
		public void processEvent(E value) throws Exception {
			for (EventIteratorCallback<E> handler : handlers) {
				handler.processEvent(value);
			}
		}

		@Override
		public void afterIterate() throws Exception {
			for (EventIteratorCallback<E> handler : handlers) {
				handler.afterIterate();
			}
		}

		@Override
		public void throwIterate(Throwable ex) throws Exception {
			for (EventIteratorCallback<E> handler : handlers) {
				handler.throwIterate(ex);
			}
		}

		@Override
		public void finallyIterate() {
			handlers.forEach(EventIteratorCallback::finallyIterate);
		}
	}
}
