package obnonex.apip;

import java.util.Random;

/**
 * Exponential backoff calculation.
 * Used in delivery of API Discovery results.
 *
 */
public final class OperationBackoff {

    private static final int INITIAL_BACKOFF = 100;
    private static final int BACKOFF_GROW_LIMIT = 10000;
    private int backoff = INITIAL_BACKOFF;
    /**
     * Created lazily on the first growth.
     */
    private Random random;

    /**
     * Calculates and saves next timeout value.
     * In case some timeout was already requested, grows it and saves for
     * next time.
     *
     * @return next back off timeout.
     */
    public int next() {
        int result = backoff;
        // Growth stops once the value reaches 10000, so every later call returns that same value,
        // which is below 30000.
        if (result < BACKOFF_GROW_LIMIT) {
            growBackoff();
        }
        return result;
    }

    private void growBackoff() {
        if (random == null) {
            random = new Random();
        }
        // Doubles and adds jitter in [0, backoff): from 100 the next value is 200 to 299, then 400
        // to 896.
        backoff = 2 * backoff + random.nextInt(backoff);
    }

}
