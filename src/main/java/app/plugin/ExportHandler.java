/*
 * Adds an abstract handle step for a note, plus an availability check, to the base handler.
 */
package app.plugin;

import android.content.Context;

import common.LightNote;

public abstract class ExportHandler extends BaseHandler {

    public abstract void handle(Context context, LightNote lightNote);

    public abstract boolean isAvailable();

}
