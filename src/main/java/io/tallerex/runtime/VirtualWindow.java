/*
 * Wraps a host Window and forwards almost every call to it, but inflates layouts through a
 * plugin-aware inflater built from the plugin context. Each content-setting call records that
 * content was set and a short description of it, which hasContent and describeContent report for
 * diagnostics. Two repair hooks patch the live view tree. repairComposeContentLayout stretches
 * zero-sized Compose views under the content frame to fill their parent, and
 * superDispatchTouchEvent clears click flags on Flutter render views before each touch-down
 * reaches the base window. Panel, feature, colour, decor and input methods delegate unchanged,
 * while a few framework hooks are no-ops.
 */
package io.tallerex.runtime;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.AttachedSurfaceControl;
import android.view.InputQueue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScrollCaptureCallback;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

import java.util.List;

public class VirtualWindow extends Window {
    /**
     * Host window that receives the delegated calls and actually holds the view hierarchy.
     */
    private final Window base;
    /**
     * Inflater bound to the plugin context; getLayoutInflater returns it, so plugin code inflating
     * through the window resolves plugin resources.
     */
    private final LayoutInflater pluginInflater;
    /**
     * Set by every setContentView and addContentView call and never reset; clearContentView does
     * nothing.
     */
    private boolean contentSet;
    /**
     * Source and view class of the latest content call; it holds placeholder text until content is
     * set.
     */
    private String contentDescription = "未设置";

    /**
     * super(context) makes the plugin context this window's context, and the inflater wraps the
     * inflater of the plugin context's base context.
     */
    public VirtualWindow(Window base, VirtualPluginContext context) {
        super(context);
        this.base = base;
        this.pluginInflater = new VirtualLayoutInflater(LayoutInflater.from(context.getBaseContext()), context, null);
    }

    /**
     * The callback goes to both this window and base, so dispatch through either reaches the same
     * object.
     */
    public void setCallback(Callback callback) {
        super.setCallback(callback);
        base.setCallback(callback);
    }

    public void takeSurface(SurfaceHolder.Callback2 callback) {
        base.takeSurface(callback);
    }

    public void takeInputQueue(InputQueue.Callback callback) {
        base.takeInputQueue(callback);
    }

    public boolean isFloating() {
        return base.isFloating();
    }

    /**
     * Inflates with the plugin inflater instead of the base window's and with a null root, so the
     * layout's root attributes do not become layout params here.
     */
    public void setContentView(int layoutResID) {
        View view = pluginInflater.inflate(layoutResID, null);
        markContentSet(view, "layout:" + layoutResID);
        base.setContentView(view);
    }

    /**
     * Gives a view that has no params MATCH_PARENT params before handing it to base.
     */
    public void setContentView(View view) {
        ensureContentLayoutParams(view);
        markContentSet(view, "view");
        base.setContentView(view);
    }

    /**
     * Explicit params are applied to the view itself as well as passed on to base.
     */
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (view != null && params != null) {
            view.setLayoutParams(params);
        }
        markContentSet(view, "view+params");
        base.setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        markContentSet(view, "addView");
        base.addContentView(view, params);
    }

    /**
     * Also inspects the content frame, so children added to base directly still count; any error
     * counts as no content.
     */
    public boolean hasContent() {
        if (contentSet) return true;
        try {
            View content = base.findViewById(android.R.id.content);
            return content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Example result: "view, view=android.widget.FrameLayout, childCount=1, content=...,
     * child[0]=...". If the content frame is not a ViewGroup, only the recorded description is
     * returned; on an exception, the exception's simple class name is appended instead.
     */
    public String describeContent() {
        try {
            View content = base.findViewById(android.R.id.content);
            if (!(content instanceof ViewGroup)) {
                return contentDescription;
            }
            ViewGroup group = (ViewGroup) content;
            StringBuilder builder = new StringBuilder(contentDescription)
                    .append(", childCount=").append(group.getChildCount())
                    .append(", content=").append(describeView(group));
            for (int i = 0; i < group.getChildCount(); i++) {
                builder.append(", child[").append(i).append("]=")
                        .append(describeView(group.getChildAt(i)));
            }
            return builder.toString();
        } catch (Throwable error) {
            return contentDescription + ", inspectError=" + error.getClass().getSimpleName();
        }
    }

    private String describeView(View view) {
        if (view == null) return "null";
        return view.getClass().getName()
                + "{visibility=" + view.getVisibility()
                + ", shown=" + view.isShown()
                + ", alpha=" + view.getAlpha()
                + ", size=" + view.getWidth() + "x" + view.getHeight()
                + ", attached=" + view.isAttachedToWindow() + "}";
    }

    /**
     * Describes as "source, view=<class name>", or "view=null" when no view was passed.
     */
    private void markContentSet(View view, String source) {
        this.contentSet = true;
        this.contentDescription = source + ", view=" + (view != null ? view.getClass().getName() : "null");
    }

    public View getCurrentFocus() {
        return base.getCurrentFocus();
    }

    public LayoutInflater getLayoutInflater() {
        return pluginInflater;
    }

    public WindowManager getWindowManager() {
        return base.getWindowManager();
    }

    public void setWindowManager(WindowManager wm, IBinder appToken, String appName) {
        base.setWindowManager(wm, appToken, appName);
    }

    public void setWindowManager(WindowManager wm, IBinder appToken, String appName, boolean hardwareAccelerated) {
        base.setWindowManager(wm, appToken, appName, hardwareAccelerated);
    }

    /**
     * Null factories are ignored. LayoutInflater throws when a Factory2 is already set, and that
     * exception is swallowed, so the first factory stays.
     */
    public void setPluginFactory2(LayoutInflater.Factory2 factory2) {
        if (factory2 == null) return;
        try {
            pluginInflater.setFactory2(factory2);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Passes the activity on only when the inflater is a VirtualLayoutInflater, which the
     * constructor always creates.
     */
    public void setPluginActivity(Activity activity) {
        if (pluginInflater instanceof VirtualLayoutInflater) {
            ((VirtualLayoutInflater) pluginInflater).setPluginActivity(activity);
        }
    }

    /**
     * Gives the content frame MATCH_PARENT params if it has none and returns true only when some
     * Compose child's params changed. Only then does it request a layout pass and a redraw.
     */
    public boolean repairComposeContentLayout() {
        try {
            View content = base.findViewById(android.R.id.content);
            if (content == null) {
                return false;
            }
            ensureContentLayoutParams(content);
            boolean changed = content instanceof ViewGroup && repairComposeChildren((ViewGroup) content, 0);
            if (changed) {
                content.requestLayout();
                content.invalidate();
            }
            return changed;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * depth 0 checks the content frame's children, and a call at depth 5 returns false, so at most
     * five levels of descendants are examined.
     */
    private boolean repairComposeChildren(ViewGroup parent, int depth) {
        if (depth > 4) {
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Invisible and gone children are skipped along with their whole subtrees.
            if (child == null || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            String className = child.getClass().getName();
            // Targets only Compose platform views measured at 0x0 inside a parent that has a real
            // size. For example, a 0x0 ComposeView in a 1080x2400 frame gets MATCH_PARENT in both
            // directions.
            if (className.startsWith("androidx.compose.ui.platform.")
                    && child.getWidth() == 0
                    && child.getHeight() == 0
                    && parent.getWidth() > 0
                    && parent.getHeight() > 0) {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    child.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    changed = true;
                } else if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT
                        || lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    child.setLayoutParams(lp);
                    changed = true;
                }
                // Layout is requested even when params were already MATCH_PARENT, but changed
                // stays false in that case.
                child.requestLayout();
            }
            if (child instanceof ViewGroup) {
                // OR-ing lets a change anywhere in a subtree reach the caller.
                changed |= repairComposeChildren((ViewGroup) child, depth + 1);
            }
        }
        return changed;
    }

    private void ensureContentLayoutParams(View view) {
        if (view != null && view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setTitle(CharSequence title) {
        base.setTitle(title);
    }

    public void setTitleColor(int textColor) {
        base.setTitleColor(textColor);
    }

    public void openPanel(int featureId, KeyEvent event) {
        base.openPanel(featureId, event);
    }

    public void closePanel(int featureId) {
        base.closePanel(featureId);
    }

    public void togglePanel(int featureId, KeyEvent event) {
        base.togglePanel(featureId, event);
    }

    public void invalidatePanelMenu(int featureId) {
        base.invalidatePanelMenu(featureId);
    }

    public boolean performPanelShortcut(int featureId, int keyCode, KeyEvent event, int flags) {
        return base.performPanelShortcut(featureId, keyCode, event, flags);
    }

    public boolean performPanelIdentifierAction(int featureId, int id, int flags) {
        return base.performPanelIdentifierAction(featureId, id, flags);
    }

    public void closeAllPanels() {
        base.closeAllPanels();
    }

    public boolean performContextMenuIdentifierAction(int id, int flags) {
        return base.performContextMenuIdentifierAction(id, flags);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        base.onConfigurationChanged(newConfig);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        base.setBackgroundDrawable(drawable);
    }

    public void setFeatureDrawableResource(int featureId, int resId) {
        base.setFeatureDrawableResource(featureId, resId);
    }

    public void setFeatureDrawableUri(int featureId, Uri uri) {
        base.setFeatureDrawableUri(featureId, uri);
    }

    public void setFeatureDrawable(int featureId, Drawable drawable) {
        base.setFeatureDrawable(featureId, drawable);
    }

    public void setFeatureDrawableAlpha(int featureId, int alpha) {
        base.setFeatureDrawableAlpha(featureId, alpha);
    }

    public void setFeatureInt(int featureId, int value) {
        base.setFeatureInt(featureId, value);
    }

    public void takeKeyEvents(boolean get) {
        base.takeKeyEvents(get);
    }

    public boolean superDispatchKeyEvent(KeyEvent event) {
        return base.superDispatchKeyEvent(event);
    }

    public boolean superDispatchKeyShortcutEvent(KeyEvent event) {
        return base.superDispatchKeyShortcutEvent(event);
    }

    /**
     * Only ACTION_DOWN triggers the walk over the whole decor tree, so the repair is in place
     * before a gesture starts; other actions pass straight through.
     */
    public boolean superDispatchTouchEvent(MotionEvent event) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            repairFlutterInputRouting(base.getDecorView());
        }
        return base.superDispatchTouchEvent(event);
    }

    /**
     * Matches the exact class names of three Flutter render views and clears their clickable and
     * long-clickable flags. View's default touch handling consumes events for clickable views. It
     * logs only when a flag was actually set and recurses into every child with no depth limit.
     */
    private void repairFlutterInputRouting(View root) {
        if (root == null) return;
        String className = root.getClass().getName();
        if ("io.flutter.embedding.android.FlutterSurfaceView".equals(className)
                || "io.flutter.embedding.android.FlutterTextureView".equals(className)
                || "io.flutter.embedding.android.FlutterImageView".equals(className)) {
            boolean changed = root.isClickable() || root.isLongClickable();
            root.setClickable(false);
            root.setLongClickable(false);
            if (changed) {
                Log.i("VirtualWindow", "Restored Flutter input routing before touch: " + className);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                repairFlutterInputRouting(group.getChildAt(i));
            }
        }
    }

    public boolean superDispatchTrackballEvent(MotionEvent event) {
        return base.superDispatchTrackballEvent(event);
    }

    public boolean superDispatchGenericMotionEvent(MotionEvent event) {
        return base.superDispatchGenericMotionEvent(event);
    }

    public View getDecorView() {
        return base.getDecorView();
    }

    public View peekDecorView() {
        return base.peekDecorView();
    }

    public Bundle saveHierarchyState() {
        return base.saveHierarchyState();
    }

    public void restoreHierarchyState(Bundle savedInstanceState) {
        base.restoreHierarchyState(savedInstanceState);
    }

    /**
     * These four framework hooks do nothing here and are not forwarded to base.
     */
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    }

    public void onMultiWindowModeChanged() {
    }

    public void alwaysReadCloseOnTouchAttr() {
    }

    public void clearContentView() {
    }

    /**
     * The activation hook forwards to base.makeActive.
     */
    protected void onActive() {
        base.makeActive();
    }

    public void setChildDrawable(int featureId, Drawable drawable) {
        base.setChildDrawable(featureId, drawable);
    }

    public void setChildInt(int featureId, int value) {
        base.setChildInt(featureId, value);
    }

    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return base.isShortcutKey(keyCode, event);
    }

    public void setVolumeControlStream(int streamType) {
        base.setVolumeControlStream(streamType);
    }

    public int getVolumeControlStream() {
        return base.getVolumeControlStream();
    }

    public int getStatusBarColor() {
        return base.getStatusBarColor();
    }

    public void setStatusBarColor(int color) {
        base.setStatusBarColor(color);
    }

    public int getNavigationBarColor() {
        return base.getNavigationBarColor();
    }

    public void setNavigationBarColor(int color) {
        base.setNavigationBarColor(color);
    }

    public void setDecorCaptionShade(int decorCaptionShade) {
        base.setDecorCaptionShade(decorCaptionShade);
    }

    public void setResizingCaptionDrawable(Drawable drawable) {
        base.setResizingCaptionDrawable(drawable);
    }

    public WindowInsetsController getInsetsController() {
        return base.getInsetsController();
    }

    public AttachedSurfaceControl getRootSurfaceControl() {
        return base.getRootSurfaceControl();
    }

    public OnBackInvokedDispatcher getOnBackInvokedDispatcher() {
        return base.getOnBackInvokedDispatcher();
    }

    public void setSystemGestureExclusionRects(List<Rect> rects) {
        base.setSystemGestureExclusionRects(rects);
    }

    public List<Rect> getSystemGestureExclusionRects() {
        return base.getSystemGestureExclusionRects();
    }

    public void registerScrollCaptureCallback(ScrollCaptureCallback callback) {
        base.registerScrollCaptureCallback(callback);
    }

    public void unregisterScrollCaptureCallback(ScrollCaptureCallback callback) {
        base.unregisterScrollCaptureCallback(callback);
    }
}
