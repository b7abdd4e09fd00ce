/*
 * Wraps an editor's InputConnection to reshape a few keyboard actions. Committed rich content goes
 * to a listener and is always reported as accepted. A committed single line separator becomes an
 * Enter key press, and a one-character backward delete becomes a Delete key press. Other calls
 * pass straight to the wrapped connection, and key events and delete requests are logged.
 */
package com.telvira.android.edit.keyboard;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import app.log.AppLog;
import app.util.StringUtil;
import app.util2.EmptyUtils;

/**
 * 扩展的InputConnection
 */
public class ExtendedInputConnection extends InputConnectionWrapper {

    public interface ContentCommitListener {

        /**
         * on commit content
         *
         * @param info    input content info
         * @param flags   flags
         * @param options options
         */
        void onCommitContent(InputContentInfo info, int flags, Bundle options);

    }

    /**
     * May be null; commitContent then does nothing but still returns true.
     */
    private ExtendedInputConnection.ContentCommitListener contentListener;

    public ExtendedInputConnection(ExtendedInputConnection.ContentCommitListener contentListener, InputConnection target, boolean mutable) {
        super(target, mutable);
        this.contentListener = contentListener;
    }

    @Override
    public void closeConnection() {
        super.closeConnection();
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // Listener failures are logged and swallowed, so the editor still sees the content as
        // committed.
        if (!EmptyUtils.isNull(contentListener)) {
            try {
                contentListener.onCommitContent(inputContentInfo, flags, opts);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        return true;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // Only a one-character string equal to StringUtil.lineSeparatorChar is converted; the up
        // event is sent only if the down event succeeded, and true needs both to succeed.
        if (!TextUtils.isEmpty(text) && (text.length() == 1) && StringUtil.lineSeparatorChar == text.charAt(0)) {
            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        } else {
            return super.commitText(text, newCursorPosition);
        }
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        AppLog.logMessage("ExtendedInputConnectionWrapper", "delete surrounding text, before length is " + beforeLength + ", after length is " + afterLength);
        if ((beforeLength == 1) && (afterLength == 0)) {
            // Calls super.sendKeyEvent directly, so these synthetic events skip this class's
            // logging override; any other pair of lengths goes to the normal delete.
            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        } else {
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        AppLog.logMessage("ExtendedInputConnectionWrapper", "send key event, key code is " + event.getKeyCode());
        return super.sendKeyEvent(event);
    }

}
