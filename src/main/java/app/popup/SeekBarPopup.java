/*
 * Shows a seek bar flanked by decrease and increase buttons in a rounded, surface-colored popup.
 * setMax, setProgress and setSeekBarListener only store values. initView applies the stored max
 * and progress to the bar and wires the controls, so max and progress must be set before initView
 * runs. All bar events are forwarded to the stored listener, with exceptions logged. Each button
 * step is followed by onStopTrackingTouch, so the listener can treat it as a finished adjustment.
 */
package app.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.telvira.android.R;

import app.base.BasePopupWindow;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;

public class SeekBarPopup extends BasePopupWindow  {

    private int max;
    private int progress;

    private SeekBar seekBar;
    private ImageView increaseView;
    private ImageView decreaseView;

    private SeekBar.OnSeekBarChangeListener seekBarListener;

    public SeekBarPopup(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_seek_bar, null, false), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
        // The corner radius is twice the dialog_radius dimension.
        setBackgroundColorAndRadius(ThemeUtils.getThemeValue(context, R.attr.colorSurface), ThemeUtils.getDimenPixelSize(R.dimen.dialog_radius) * 2);
    }

    public void initView(Context context) {
        seekBar = findContentView(R.id.seek_bar);
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        // The listener field is read on every event, so setSeekBarListener works whether it is
        // called before or after initView.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (EmptyUtils.isNotNull(seekBarListener)) {
                    try {
                        seekBarListener.onProgressChanged(seekBar, progress, fromUser);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (EmptyUtils.isNotNull(seekBarListener)) {
                    try {
                        seekBarListener.onStartTrackingTouch(seekBar);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (EmptyUtils.isNotNull(seekBarListener)) {
                    try {
                        seekBarListener.onStopTrackingTouch(seekBar);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        decreaseView = findContentView(R.id.iv_decrease);
        decreaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progressNow = seekBar.getProgress();
                // Stops at 0: at progress 0 the tap does nothing and no callback fires. Otherwise,
                // e.g., 5 becomes 4 with animation.
                if (progressNow > 0) {
                    seekBar.setProgress(progressNow - 1, true);
                    if (EmptyUtils.isNotNull(seekBarListener)) {
                        try {
                            // setProgress has already reported the change through
                            // onProgressChanged with fromUser false. This extra call marks the
                            // step as complete.
                            seekBarListener.onStopTrackingTouch(seekBar);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }
        });
        increaseView = findContentView(R.id.iv_increase);
        increaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progressNow = seekBar.getProgress();
                // The limit is the max field: with max 10, a tap at 10 is ignored, while 9 becomes
                // 10.
                if (progressNow < max) {
                    seekBar.setProgress(progressNow + 1, true);
                    if (EmptyUtils.isNotNull(seekBarListener)) {
                        try {
                            seekBarListener.onStopTrackingTouch(seekBar);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }
        });
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        this.seekBarListener = listener;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
