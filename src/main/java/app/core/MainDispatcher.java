/*
 * Keeps the settings, file store and logger given to its constructor, together with a Handler
 * bound to the main thread's looper.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import app.logging.AppLogger;

import app.storage.FileStore;

import app.settings.AppSettings;

public final class MainDispatcher
{
    private final AppSettings store;
    private final FileStore repository;
    private final AppLogger callback;
    /**
     * Targets the main thread whichever thread constructs this.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MainDispatcher(AppSettings store, FileStore repository, AppLogger callback)
    {
        this.store = store;
        this.repository = repository;
        this.callback = callback;
    }
}
