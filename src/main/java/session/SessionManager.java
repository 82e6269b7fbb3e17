/*
 * A lazily created singleton for the whole process, wrapped around a map. getInstance is
 * synchronized, so two threads cannot each create an instance. The map itself is a plain HashMap.
 */
package session;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds values shared between screens for one session. clear() empties them, so the next screen
 * starts without them.
 */
public class SessionManager {
    private static SessionManager instance;
    private final Map<String, Object> values = new HashMap<>();

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void clear() {
        values.clear();
    }
}
