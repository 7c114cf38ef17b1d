/*
 * Creates views during layout inflation, choosing between building a class reflectively with the
 * inflating context's class loader and handing the tag to previously installed factories and then
 * the activity. The activity and the two delegate factories are the shared state; they are set
 * through the setters, and copyDelegatesFrom carries the delegates over to another instance. For
 * `<fragment>` tags a null result is never returned: delegates, then the activity, then a
 * placeholder FrameLayout are tried. For other tags, returning null lets LayoutInflater fall back
 * to its own creation.
 */
package io.tallerex.runtime;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;

class VirtualLayoutInflaterFactory implements LayoutInflater.Factory2 {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String CLASS_ATTR = "class";
    private static final String FRAGMENT_CONTAINER_VIEW = "androidx.fragment.app.FragmentContainerView";

    /**
     * May be null, in which case the activity step in onCreateView yields null.
     */
    private Activity activity;
    /**
     * The legacy Factory; it is consulted only after delegateFactory2 returns null or throws.
     */
    private LayoutInflater.Factory delegateFactory;
    private LayoutInflater.Factory2 delegateFactory2;

    VirtualLayoutInflaterFactory(Activity activity) {
        this.activity = activity;
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    void setDelegateFactory2(LayoutInflater.Factory2 delegate) {
        // Refusing this factory as its own delegate prevents callDelegateOnCreateView from calling
        // back into onCreateView and recursing without end.
        if (delegate != this) {
            delegateFactory2 = delegate;
        }
    }

    void setDelegateFactory(LayoutInflater.Factory delegate) {
        if (delegate != this) {
            delegateFactory = delegate;
        }
    }

    /**
     * Copies only the delegate references, not the activity, so both instances then share the same
     * delegates.
     */
    void copyDelegatesFrom(VirtualLayoutInflaterFactory source) {
        delegateFactory = source.delegateFactory;
        delegateFactory2 = source.delegateFactory2;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Fragment tags never reach the reflective path; the placeholder keeps the declared
        // android:id and android:tag on some view when nobody else creates one.
        if (isFragmentName(name)) {
            View created = callDelegateOnCreateView(parent, name, context, attrs);
            if (created == null) {
                created = callActivityOnCreateView(parent, name, context, attrs);
            }
            return created != null ? created : placeholderFragmentView(context, attrs);
        }

        // A `<view class="...">` tag resolves to its class attribute, so both
        // `<androidx.fragment.app.FragmentContainerView>` and `<view
        // class="androidx.fragment.app.FragmentContainerView">` reach the branch below.
        String className = resolveViewClassName(name, attrs);
        if (FRAGMENT_CONTAINER_VIEW.equals(className)) {
            View created = callDelegateOnCreateView(parent, name, context, attrs);
            if (created == null) {
                created = callActivityOnCreateView(parent, name, context, attrs);
            }
            // If neither produces it, the container falls through to createPluginView, because its
            // name has a dot and no excluded prefix.
            if (created != null) {
                return created;
            }
        }

        // For example "com.example.Chart" is tried here, while "TextView" (no dot) and
        // "android.widget.Button" are skipped and go straight to the delegates.
        View pluginView = createPluginView(name, context, attrs);
        if (pluginView != null) {
            return pluginView;
        }

        View created = callDelegateOnCreateView(parent, name, context, attrs);
        if (created != null) {
            return created;
        }
        return callActivityOnCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // The Factory (non-2) entry point shares the same logic with no parent view.
        return onCreateView(null, name, context, attrs);
    }

    View createPluginView(String name, Context context, AttributeSet attrs) {
        String className = resolveViewClassName(name, attrs);
        if (!shouldCreateWithPluginClassLoader(className)) {
            return null;
        }

        try {
            // Loading goes through the inflating context's class loader without running static
            // initialisers yet; they run on newInstance.
            Class<?> viewClass = Class.forName(className, false, context.getClassLoader());
            if (!View.class.isAssignableFrom(viewClass)) {
                return null;
            }
            // Only a public (Context, AttributeSet) constructor is found; a class without one
            // throws here and ends as null through the catch.
            Constructor<?> constructor =
                    viewClass.getConstructor(Context.class, AttributeSet.class);
            constructor.setAccessible(true);
            return (View) constructor.newInstance(context, attrs);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private View callActivityOnCreateView(
            View parent,
            String name,
            Context context,
            AttributeSet attrs) {
        if (activity == null) {
            return null;
        }
        try {
            return activity.onCreateView(parent, name, context, attrs);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private View callDelegateOnCreateView(
            View parent,
            String name,
            Context context,
            AttributeSet attrs) {
        // Each delegate is isolated: an exception or null from the Factory2 still lets the legacy
        // Factory try.
        if (delegateFactory2 != null) {
            try {
                View created = delegateFactory2.onCreateView(parent, name, context, attrs);
                if (created != null) {
                    return created;
                }
            } catch (Throwable ignored) {
            }
        }
        if (delegateFactory != null) {
            try {
                return delegateFactory.onCreateView(name, context, attrs);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private boolean isFragmentName(String name) {
        return "fragment".equals(name);
    }

    private String resolveViewClassName(String name, AttributeSet attrs) {
        // Only the lowercase `view` tag is inspected, and the class attribute is read without a
        // namespace; a blank value falls back to the tag name, but a non-blank value is returned
        // untrimmed.
        if ("view".equals(name) && attrs != null) {
            String explicitClass = attrs.getAttributeValue(null, CLASS_ATTR);
            if (explicitClass != null && !explicitClass.trim().isEmpty()) {
                return explicitClass;
            }
        }
        return name;
    }

    // Only fully qualified, non-framework and non-host classes go through the plugin class loader.
    private boolean shouldCreateWithPluginClassLoader(String className) {
        // For example "com.example.Chart" passes, while "io.tallerex.ui.Panel", "java.lang.Object"
        // and "Button" do not.
        return className != null
                && className.indexOf('.') >= 0
                && !className.startsWith("android.")
                && !className.startsWith("java.")
                && !className.startsWith("javax.")
                && !className.startsWith("dalvik.")
                && !className.startsWith("io.tallerex.");
    }

    private View placeholderFragmentView(Context context, AttributeSet attrs) {
        FrameLayout placeholder = new FrameLayout(context);
        // For example android:id="@+id/content" gives the placeholder that id so findViewById
        // still finds it; a literal or missing id leaves View.NO_ID and no id is set.
        int id = attrs != null
                ? attrs.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID)
                : View.NO_ID;
        if (id != View.NO_ID) {
            placeholder.setId(id);
        }
        // Only a tag given as a string is copied; with no attributes the placeholder is a bare
        // FrameLayout.
        String tag = attrs != null ? attrs.getAttributeValue(ANDROID_NS, "tag") : null;
        if (tag != null) {
            placeholder.setTag(tag);
        }
        return placeholder;
    }
}
