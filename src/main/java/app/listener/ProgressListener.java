package app.listener;

import android.widget.SeekBar;

/** A seek-bar listener for callers that only follow the progress. */
public abstract class ProgressListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
