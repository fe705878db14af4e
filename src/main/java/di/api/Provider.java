package di.api;

public interface Provider<T> {
    T get();
}
