package garsario.spb.melody.songs;

import android.os.Binder;

/**
 * Hands a client in the same process the service it bound to.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    /**
     * The client must be in the same process and cast the binder to get the service.
     */
    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
