package app.plugin;

import android.content.Context;

import app.dialog.ConfirmDialog;
import com.bumptech.glide.Glide;

/**
 * Common handler base; dispatch is an optional hook whose default does nothing.
 */
public abstract class BaseHandler {

    // Does nothing by default; subclasses may override.
    public void dispatch(Context context, Glide imageLoader, ConfirmDialog confirmDialog) {
    }

}
