/*
 * Runs each registered hook in list order before a save or delete. The first hook that throws
 * stops the rest, and its exception reaches the caller; checked exceptions are wrapped as
 * IllegalArgumentException.
 */
package com.daltetra.dip.cuspol;

import com.daltetra.dip.security.AuthCtx;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

/**
 * The custom policy hooks that plugins give, run before objects are saved or deleted; a hook vetoes
 * the change by throwing. No plugin here provides hooks, so the list stays as the plugins leave it.
 */
@Service
public class CustomPolicyHooksRegistry {
    /** A hook: {@code before} is null when the object is created. */
    public interface CustomPolicyHook {
        void onPreObjectSave(AuthCtx user, Object before, Object after) throws Exception;

        void onPreObjectDelete(AuthCtx user, Object object) throws Exception;
    }

    /**
     * Copy-on-write, so each loop walks a snapshot and hooks added meanwhile do not disturb it.
     */
    private final List<CustomPolicyHook> hooks = new CopyOnWriteArrayList<>();

    public void onPreObjectSave(AuthCtx user, Object before, Object after) {
        for (CustomPolicyHook h : hooks) run(() -> h.onPreObjectSave(user, before, after));
    }

    public void onPreObjectDelete(AuthCtx user, Object object) {
        for (CustomPolicyHook h : hooks) run(() -> h.onPreObjectDelete(user, object));
    }

    private interface HookCall {
        void call() throws Exception;
    }

    /**
     * Runtime exceptions pass through unchanged; checked ones are wrapped with their message and
     * cause, since the public methods declare none.
     */
    private static void run(HookCall c) {
        try {
            c.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
