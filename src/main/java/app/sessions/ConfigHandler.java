package app.sessions;

import java.util.Map;

import app.async.SuspendCallback;
import app.functions.Combinable;

/**
 * Single-method handler; callers get back whatever Object handle returns.
 */
public interface ConfigHandler {

    Object handle(Map map, Combinable first, Combinable second, SuspendCallback continuation);
}
