package app.plugin;

import android.content.Context;

import common.ConfirmDialog;
import common.ImageLoader;

/**
 * Common handler base; dispatch is an optional hook whose default does nothing.
 */
public abstract class BaseHandler {

    // Does nothing by default; subclasses may override.
    public void dispatch(Context context, ImageLoader imageLoader, ConfirmDialog confirmDialog) {
    }

}
