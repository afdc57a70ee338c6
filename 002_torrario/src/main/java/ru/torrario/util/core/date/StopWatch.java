/*
 * Measures the time elapsed since construction or the last reset. The unit is either nanoseconds
 * or milliseconds, fixed when the watch is built.
 */
package ru.torrario.util.core.date;

public class StopWatch {

    /**
     * Chooses the clock for both reset and get, so the start stamp and the current reading always
     * use one unit.
     */
    private final boolean nano;
    
    private long startedAt;
    
    public StopWatch() {
        this(false);
    }
    
    public StopWatch(boolean nano) {
        this.nano = nano;
        // Starts timing immediately, so get measures from construction.
        reset();
    }
    
    public boolean isNano() {
        return nano;
    }
    
    /**
     * @see System#nanoTime()
     * @see System#currentTimeMillis()
     */
    public long get() {
        // Subtracts the stored start from the current reading. For example, a start of 1000 ms and
        // a reading of 1250 ms returns 250.
        return (nano ? System.nanoTime() : System.currentTimeMillis()) - startedAt;
    }
    
    /**
     * @see System#nanoTime()
     * @see System#currentTimeMillis()
     */
    public void reset() {
        this.startedAt = nano ? System.nanoTime() : System.currentTimeMillis();
    }
    
}
