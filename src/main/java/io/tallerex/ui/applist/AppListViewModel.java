/*
 * Loads the installed-app list on one background thread and publishes it through LiveData, along
 * with a loading flag, an error message and a clone-state counter, for the UI to observe. loadApps
 * runs on the main thread and hands the scan to the executor. Every result is posted back through
 * mainHandler, where a cleared check drops it once the ViewModel is gone. The app list is posted
 * first; the counter is bumped later, after CloneEngine finishes loading, so observers can redraw
 * clone markers in a second pass.
 */
package io.tallerex.ui.applist;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.tallerex.core.AppScanner;
import io.tallerex.core.CloneEngine;
import io.tallerex.model.AppInfo;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppListViewModel extends AndroidViewModel {

    private final MutableLiveData<List<AppInfo>> apps = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();
    /**
     * 分身库加载完成后递增，通知观察者刷新"已分身"标记，与 {@link #apps} 的更新分开。
     */
    private final MutableLiveData<Long> cloneStateVersion = new MutableLiveData<>(0L);
    /**
     * A single worker thread, so scans run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCleared and read on the main thread, both at entry to loadApps and inside each
     * posted callback.
     */
    private boolean cleared;

    public AppListViewModel(Application application) {
        super(application);
    }

    LiveData<List<AppInfo>> getApps() {
        return apps;
    }

    LiveData<Boolean> getLoading() {
        return loading;
    }

    LiveData<String> getError() {
        return error;
    }

    LiveData<Long> getCloneStateVersion() {
        return cloneStateVersion;
    }

    void clearError() {
        error.setValue(null);
    }

    /**
     * @param forceRescan 为 true 时即使已有列表也重新扫描；为 false 时仅在尚无列表时扫描。
     */
    void loadApps(boolean forceRescan) {
        if (cleared) {
            return;
        }
        // This stops a second scan while one is in flight; with forceRescan false, an existing
        // list is kept, even an empty one.
        if (Boolean.TRUE.equals(loading.getValue())) {
            return;
        }
        if (!forceRescan && apps.getValue() != null) {
            return;
        }
        // setValue must run on the main thread, so loadApps has to be called from it.
        error.setValue(null);
        loading.setValue(true);
        executor.execute(() -> {
            try {
                Context ctx = getApplication();
                AppScanner scanner = new AppScanner(ctx);
                List<AppInfo> list = scanner.scanInstalledApps();
                mainHandler.post(() -> {
                    if (cleared) {
                        return;
                    }
                    apps.setValue(list);
                    loading.setValue(false);
                });
                // 确保 CloneEngine 已加载（幂等），加载完成后通知观察者刷新"已分身"标记。
                CloneEngine.getInstance(ctx).ensureLoaded();
                mainHandler.post(() -> {
                    if (cleared) {
                        return;
                    }
                    Long prev = cloneStateVersion.getValue();
                    // Starts from 0, so the first completed load publishes 1 and the next
                    // publishes 2.
                    cloneStateVersion.setValue(prev != null ? prev + 1L : 1L);
                });
            } catch (Exception e) {
                // If ensureLoaded throws, the app list was already posted, so this clears loading
                // a second time and adds the error message.
                mainHandler.post(() -> {
                    if (cleared) {
                        return;
                    }
                    loading.setValue(false);
                    error.setValue("读取应用列表失败，请下拉重试：" + e.getMessage());
                });
            }
        });
    }

    @Override
    protected void onCleared() {
        cleared = true;
        // shutdownNow interrupts a running scan, and removing queued callbacks drops results that
        // have not been delivered yet.
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }
}
