/*
 * Times a five-second hold: begin() starts it only once, remaining() counts down, and finish()
 * grants only after the full hold.
 */
package cn.priveren.clock.tv;

final class RecoveryHold {
    private static final long REQUIRED_MS = 5000L;
    private long start = -1L;

    boolean active() {
        return start >= 0L;
    }

    boolean begin(long now) {
        if (active()) return false;
        start = now;
        return true;
    }

    long remaining(long now) {
        return active() ? Math.max(0L, REQUIRED_MS - (now - start)) : REQUIRED_MS;
    }

    boolean finish(long now, boolean big) {
        // Needs big to be true and 5000 ms to have passed. start is reset even on failure, so the
        // next attempt needs a new begin().
        boolean granted = big && active() && remaining(now) == 0L;
        start = -1L;
        return granted;
    }
}
