/*
 * Future that forwards to a DelegateFuture and, on a successful cancel, also clears and completes
 * a weakly held FutureSource.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class WeakFutureAdapter implements ListenableFutureLike {
    public final DelegateFuture delegate;
    /**
     * The weak reference does not keep the source alive, so cancel must allow for the source
     * having been collected.
     */
    public final WeakReference ref;

    public WeakFutureAdapter(FutureSource finalizerRef) {
        this.delegate = new DelegateFuture(this);
        this.ref = new WeakReference(finalizerRef);
    }

    @Override
    public final void addListener(Executor executor, Runnable runnable) {
        delegate.addListener(executor, runnable);
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The source is fetched before the cancel. It is cleared and its completer completed with
        // null only when the delegate was actually cancelled and the source still exists.
        FutureSource source = (FutureSource) ref.get();
        boolean delegateCancelled = delegate.cancel(mayInterruptIfRunning);
        if (delegateCancelled && source != null) {
            source.first = null;
            source.second = null;
            source.completer.complete(null);
        }
        return delegateCancelled;
    }

    @Override
    public final Object get() throws InterruptedException {
        return delegate.get();
    }

    @Override
    public final Object get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        return delegate.get(timeout, unit);
    }

    @Override
    public final boolean isCancelled() {
        // Reads the delegate's stored value directly. The adapter counts as cancelled only when
        // that value is a CancelledMarker.
        return delegate.value instanceof CancelledMarker;
    }

    @Override
    public final boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public final String toString() {
        return delegate.toString();
    }
}
