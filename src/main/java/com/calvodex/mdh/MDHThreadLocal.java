/*
 * Keeps per-thread request context in two ThreadLocals that share one clear call. The helpdesk
 * starts null on every thread, while the info map is created empty the first time a thread touches
 * it.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * The helpdesk the current request works in and the additional information set for the calls it
 * makes, held per thread. The web application's start filter sets the helpdesk and clears both
 * after each request.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, String>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

    public static Long getHelpdesk() {
        return HELPDESK.get();
    }

    public static void setHelpdesk(Long helpdeskId) {
        HELPDESK.set(helpdeskId);
    }

    public static void setAdditionalInfo(String key, String value) {
        ADDITIONAL_INFO.get().put(key, value);
    }

    /**
     * Removing both values, rather than emptying them, means a pooled thread's next request sees a
     * null helpdesk and gets a new empty map.
     */
    public static void clear() {
        HELPDESK.remove();
        ADDITIONAL_INFO.remove();
    }
}
