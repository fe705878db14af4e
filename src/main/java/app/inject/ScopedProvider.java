/*
 * Wraps a provider so that its first result is computed once and then returned by every later get.
 * It uses double-checked locking on a volatile field that starts as a private marker object. wrap
 * hands back an existing instance unchanged, so wrapping twice adds no extra layer. Because the
 * lock is reentrant, the delegate can call get again on the same thread while it runs, and
 * checkSameResult rejects a second result that differs.
 */
package app.inject;

import javax.inject.Provider;

/**
 * Caches the first value returned by the wrapped provider.
 */
@SuppressWarnings("unchecked")
public final class ScopedProvider implements Provider {

    /**
     * Compared by identity, so a delegate that returns null still counts as a cached value.
     */
    private static final Object UNSET = new Object();

    private volatile Provider delegate;
    private volatile Object value = UNSET;

    private ScopedProvider(Provider delegate) {
        this.delegate = delegate;
    }

    public static <P extends Provider<T>, T> Provider<T> wrap(P provider) {
        Preconditions.checkNotNull(provider);
        return (provider instanceof ScopedProvider) ? (Provider<T>) provider : new ScopedProvider(provider);
    }

    /**
     * Passes newResult through while result is UNSET; throws when a value was already stored and
     * newResult is a different object.
     */
    public static Object checkSameResult(Object result, Object newResult) {
        boolean hasResult = result != UNSET;
        if (hasResult && result != newResult) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning different results: "
                            + result
                            + " & "
                            + newResult
                            + ". This is likely due to a circular dependency.");
        }
        return newResult;
    }

    @Override
    public Object get() {
        Object result = value;
        if (result == UNSET) {
            synchronized (this) {
                // Read again under the lock because another thread may have stored a value between
                // the first check and acquiring the lock.
                result = value;
                if (result == UNSET) {
                    result = delegate.get();
                    // A recursive call may already have stored a value meanwhile.
                    checkSameResult(value, result);
                    value = result;
                    // Drop the delegate once the value is cached.
                    delegate = null;
                }
            }
        }
        return result;
    }

}
