/*
 * A LayoutInflater that routes view creation through a VirtualLayoutInflaterFactory tied to an
 * activity. Factories set by callers are handed to that factory as delegates instead of replacing
 * it. Views the factory does not create are tried as bare names under the android.widget.,
 * android.view. and android.webkit. prefixes, and only then through the default LayoutInflater
 * lookup.
 */
package io.tallerex.runtime;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

class VirtualLayoutInflater extends LayoutInflater {
    private static final String[] CLASS_PREFIXES = new String[] {
        "android.widget.",
        "android.view.",
        "android.webkit."
    };

    private Activity activity;
    private final VirtualLayoutInflaterFactory pluginFactory;

    VirtualLayoutInflater(LayoutInflater original, Context newContext, Activity activity) {
        super(newContext);
        this.activity = activity;
        this.pluginFactory = new VirtualLayoutInflaterFactory(activity);
        // Registered through super, because this class's own setFactory2 only stores a delegate;
        // any failure here is ignored.
        try {
            super.setFactory2(pluginFactory);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Updates both the activity kept for future clones and the factory already in use.
     */
    void setPluginActivity(Activity activity) {
        this.activity = activity;
        pluginFactory.setActivity(activity);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        VirtualLayoutInflater clone = new VirtualLayoutInflater(this, newContext, activity);
        // Factories set by callers carry over, as LayoutInflater's own clones keep theirs.
        clone.pluginFactory.copyDelegatesFrom(pluginFactory);
        return clone;
    }

    /**
     * Overridden so that a caller's factory becomes a delegate of pluginFactory rather than
     * replacing it.
     */
    @Override
    public void setFactory(Factory factory) {
        pluginFactory.setDelegateFactory(factory);
    }

    @Override
    public void setFactory2(Factory2 factory) {
        pluginFactory.setDelegateFactory2(factory);
    }

    @Override
    protected View onCreateView(View parent, String name, AttributeSet attrs) throws ClassNotFoundException {
        View view = pluginFactory.onCreateView(parent, name, getContext(), attrs);
        if (view != null) {
            return view;
        }
        view = createPlatformView(name, attrs);
        if (view != null) {
            return view;
        }
        return super.onCreateView(parent, name, attrs);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        View view = pluginFactory.onCreateView(name, getContext(), attrs);
        if (view != null) {
            return view;
        }
        view = createPlatformView(name, attrs);
        if (view != null) {
            return view;
        }
        return super.onCreateView(name, attrs);
    }

    /**
     * Only names without a dot are tried, since a dotted name is already fully qualified. Prefixes
     * are tried in order: ClassNotFoundException moves on to the next prefix, and any other error
     * ends the search with null. Example: TextView is tried first as android.widget.TextView.
     */
    private View createPlatformView(String name, AttributeSet attrs) {
        if (name == null || name.indexOf('.') >= 0) {
            return null;
        }
        for (String prefix : CLASS_PREFIXES) {
            try {
                return createView(name, prefix, attrs);
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }
}
