/*
 * Shows a non-cancelable confirmation dialog that plays an animated check mark and then closes
 * itself. The title falls back to the done string when it is empty, and the message row appears
 * only when a message is set. When the window gains focus, the animation starts after half of
 * delayMillis. Once it ends, the dialog dismisses after the full delayMillis.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.telvira.android.R;

import app.base.BaseDialog;
import app.log.AppLog;

public class DoneDialog extends BaseDialog {
	
    private CharSequence message;
    private ImageView doneView;
    /**
     * With the default of 500, the animation starts 250 ms after focus and the dialog closes 500
     * ms after the animation ends.
     */
    private long delayMillis = 500;
    
	public DoneDialog(Context context) {
		super(context);
		setFocusable2(false);
		setCancelable(false);
	}

	private void initViews() {
		TextView titleView = findViewById(R.id.tv_title);
		// title comes from the base dialog; an empty or null title shows the done string instead.
		titleView.setText(TextUtils.isEmpty(title) ? getStringById(R.string.done) : title);
        titleView.setVisibility(View.VISIBLE);
        
        // An empty or null message leaves the message view as the layout defines it.
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = findViewById(R.id.tv_message);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        
        doneView = (ImageView) findViewById(R.id.iv_done);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_animate_done);
        try {
			initViews();
		} catch (Exception ex) {
			AppLog.logException(ex);
		}
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on each focus gain, so a dialog that loses and regains focus before dismissing
        // creates a fresh drawable and a second dismiss timer.
        if (hasFocus) {
            doneView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimatedVectorDrawableCompat compat = AnimatedVectorDrawableCompat.create(context, R.drawable.animated_done);
                    compat.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                        @Override
                        public void onAnimationEnd(Drawable drawable) {
                            doneView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismiss();
                                }
                            }, delayMillis);
                        }
                    });
                    doneView.setImageDrawable(compat);
                    doneView.setVisibility(View.VISIBLE);
                    compat.start();
                }
            }, delayMillis / 2);
        }
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }
}
