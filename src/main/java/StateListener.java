/**
 * Told when play leaves the map and when it comes back.
 */
public interface StateListener {
    void onLeave();

    void onReturn();
}
