package de.tsenger.androsmex.pace;

/** Stand-in for the androsmex library (not served here): a failed PACE run. */
public class PaceException extends Exception {
    public PaceException(String message) {
        super(message);
    }
}
