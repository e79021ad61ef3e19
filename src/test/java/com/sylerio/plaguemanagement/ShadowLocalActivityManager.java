/*
 * Stands in for LocalActivityManager under Robolectric. startActivity builds the child from the
 * intent's component class, sets the manager's parent as its parent, and keeps its controller
 * under the given id. It then creates the child and, unless the child finished during create,
 * starts and post-creates it. getActivity looks children up by id and dispatchResume resumes each
 * unfinished child, while pause, stop and destroy do nothing, so children are never moved past
 * resumed.
 */
package com.sylerio.plaguemanagement;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Test shadow: Robolectric cannot launch embedded activities through ActivityThread, so the host's
 * children are built with Robolectric, with the host as their parent.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

    @RealObject
    LocalActivityManager manager;

    /**
     * One controller per id; starting the same id again replaces the entry, and the earlier child
     * is never destroyed.
     */
    private final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();

    @Implementation
    protected Window startActivity(String id, Intent intent) throws Exception {
        Activity parent = ReflectionHelpers.getField(manager, "mParent");
        // Needs an explicit component in the intent. Class.forName throws if the class is unknown,
        // and asSubclass throws if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent);
        Shadows.shadowOf(child.get()).setParent(parent);
        children.put(id, child);
        child.create();
        // A child that called finish during create is neither started nor post-created.
        if (!child.get().isFinishing()) child.start().postCreate(null);
        return child.get().getWindow();
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> child = children.get(id);
        return child == null ? null : child.get();
    }

    @Implementation
    protected void dispatchResume() {
        for (ActivityController<? extends Activity> child : children.values()) {
            if (!child.get().isFinishing()) child.resume();
        }
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
    }

    @Implementation
    protected void dispatchStop() {
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
    }
}
