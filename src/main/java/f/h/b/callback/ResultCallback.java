package f.h.b.callback;

/**
 * Callback para devolver al codigo del integrador la respuesta de la operacion cuando termine el proceso.
 */
public interface ResultCallback {

    /**
     * Receives the final result string once the process has finished.
     */
    void onResult(String result);

}
