package result;

/**
 * Part of the small ping library stand-in (see ping.PingClient): the outcome of one ping.
 */
public class PingResult {
    private final float time;

    public PingResult(float time) {
        this.time = time;
    }

    /** Milliseconds that the reachability check of the resolved address took. */
    public float getTime() {
        return time;
    }
}
