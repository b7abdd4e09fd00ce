/*
 * Drives one AudioRecorder at a time, and a non-null recorder field is what isRecording reports as
 * recording. startRecording creates the recorder, fires the start event and posts a main-looper
 * runnable that updates an mm:ss label and fires progress each second. stopRecording cancels that
 * runnable, stops and releases the recorder, fires stop or save, clears the field and dismisses.
 * onDestroyView repeats the cleanup without firing any event.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.telvira.android.R;

import java.io.File;
import java.util.Locale;

import app.audio.AudioRecorder;
import app.base.BaseDialogFragment;
import app.log.AppLog;
import app.util2.EmptyUtils;

/**
 * Records audio into a directory with {@link AudioRecorder}. The first button starts recording,
 * the second tap on it stops and closes; the other button closes, keeping what was recorded.
 */
public class RecordAudioDialog extends BaseDialogFragment {

    /**
     * One listener for every caller. The dialog fires onRecordStart, onRecordProgress (each
     * second), onRecordStop (stopped with the button) and onRecordSave (closed while recording);
     * the other names are reached through these defaults.
     */
    public interface RecordListener {
        default void onRecordStart(File file) {
            onStarted(file);
        }

        default void onRecordProgress(File file) {
        }

        /**
         * Example: a listener overriding only onRecorded hears a button stop through onRecordStop,
         * onRecordFinish and onRecorded, while a close goes through onRecordSave to onCancelled
         * instead.
         */
        default void onRecordStop(File file) {
            onRecordFinish(file);
        }

        default void onRecordFinish(File file) {
            onRecorded(file);
        }

        default void onRecordSave(File file) {
            onCancelled(file);
        }

        default void onStarted(File file) {
        }

        default void onRecorded(File file) {
        }

        default void onCancelled(File file) {
        }
    }

    public interface Callback extends RecordListener {
    }

    /**
     * Bound to the main looper, so the progress runnable runs on the UI thread and may update
     * timeView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FragmentActivity activity;
    private String directory;
    private RecordListener listener;
    private AudioRecorder recorder;
    private TextView timeView, recordButton;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // Elapsed time is measured from the recorder's start time rather than by counting
            // ticks, so a late tick causes no drift. Example: 125000 ms gives 125 s, shown as
            // 02:05.
            long seconds = (System.currentTimeMillis() - recorder.getStartTime()) / 1000;
            timeView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            fire(2);
            // Reposts itself; the loop ends only when stopRecording or onDestroyView removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * An instance built here has no activity, so show() works only on instances made with the
     * Context constructor.
     */
    public RecordAudioDialog() {
    }

    public RecordAudioDialog(Context context) {
        // The context must be a FragmentActivity, whose support fragment manager show() uses.
        this.activity = (FragmentActivity) context;
    }

    public void setPath(String directory) {
        this.directory = directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void setCallback(RecordListener callback) {
        this.listener = callback;
    }

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    public void show() {
        show(activity.getSupportFragmentManager(), RecordAudioDialog.class.getSimpleName());
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /**
     * 1 start, 2 progress, 3 stop, 4 save. A listener failure is logged.
     */
    private void fire(int event) {
        if (EmptyUtils.isNull(listener)) {
            return;
        }
        // Reads the output file, so fire must run while recorder is non-null; stopRecording fires
        // before clearing the field for this reason.
        File file = recorder.getOutputFile();
        try {
            if (event == 1) {
                listener.onRecordStart(file);
            } else if (event == 2) {
                listener.onRecordProgress(file);
            } else if (event == 3) {
                listener.onRecordStop(file);
            } else {
                listener.onRecordSave(file);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void startRecording() {
        recorder = new AudioRecorder();
        recorder.startRecording(directory);
        // Needs onCreateView to have run (recordButton) and a directory set; the same button now
        // acts as the stop control.
        recordButton.setText(R.string.stop_recording);
        fire(1);
        handler.postDelayed(progress, 1000);
    }

    /**
     * Stops the recorder and closes; byButton tells onRecordStop from onRecordSave.
     */
    public void stopRecording(boolean byButton) {
        // Closing without an active recording fires nothing and just dismisses.
        if (isRecording()) {
            handler.removeCallbacks(progress);
            recorder.stopRecording();
            recorder.release();
            fire(byButton ? 3 : 4);
            recorder = null;
        }
        dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_record_audio, container, false);
        timeView = view.findViewById(R.id.tv_time);
        recordButton = view.findViewById(R.id.button_positive);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording()) {
                    stopRecording(true);
                } else {
                    startRecording();
                }
            }
        });
        view.findViewById(R.id.button_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording(false);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // When the view goes away by a path other than the buttons, this stops the ticks so they
        // no longer touch timeView. It also stops and releases the recorder without notifying the
        // listener.
        handler.removeCallbacks(progress);
        if (isRecording()) {
            recorder.stopRecording();
            recorder.release();
            recorder = null;
        }
        super.onDestroyView();
    }
}
