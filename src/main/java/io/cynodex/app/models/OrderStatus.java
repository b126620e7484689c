package io.cynodex.app.models;

/**
 * Order stages numbered 1 to 6. 0 is not a stage.
 */
public class OrderStatus {
    public static final int WAITING_ACCEPTANCE = 1;
    public static final int IN_PROGRESS = 2;
    public static final int READY = 3;
    public static final int ON_THE_WAY = 4;
    public static final int ORDER_ARRIVED = 5;
    public static final int COMPLETED = 6;

    /* Estados
    *   1. waiting acceptance
    *   2. in progress
    *   3. ready
    *   4. on the way
    *   5. order arrived
    *   6. completed
    * */
}
