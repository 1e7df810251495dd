package se.pridatra.sound.net;

/** How a load went: still loading, done or failed. */
public final class LoadState {
    public static final int LOADING = 0, DONE = 1, FAILED = 2;

    private int state = LOADING;

    public void complete() {
        state = DONE;
    }

    public void fail() {
        state = FAILED;
    }
}
