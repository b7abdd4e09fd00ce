/*
 * Promotion dialog that counts down about a minute and then closes itself. onAttachedToWindow
 * seeds countdownHandler with 60, and each message shows the remaining seconds in actionText and
 * schedules the next one a second later, until the value drops below zero. The positive button
 * stops the countdown, hides the timer and opens a PurchaseCodeDialog that carries the discounted
 * price text. dismiss removes pending countdown messages so none arrive after the dialog is gone.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.BaseDialog;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.StringUtil;

import com.telvira.android.R;

public class PromoteDialog extends BaseDialog {

    private TextView actionText;
    private TextView discountText;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView title2;

    /**
     * Bound to the main looper, so its messages and the view updates they make run on the UI
     * thread; only messages with what == 0 are handled.
     */
    private Handler countdownHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {

            if (msg.what == 0) {
                // obj carries the Integer boxed by obtainMessage, which the cast unboxes.
                int countdown = (int) msg.obj;
                // Trace: starting at 60, the label goes 00:00:60, 00:00:59 … 00:00:00, and the
                // next message carries -1 and dismisses, about 61 seconds in all.
                if (countdown < 0) {
                    dismiss();
                } else {


                    StringBuilder sb = new StringBuilder();
                    sb.append("00:00:");
                    // Values 0 to 9 get a leading zero, so 7 is shown as 00:00:07.
                    if (countdown > 9) {
                        sb.append(countdown);
                    } else {
                        sb.append(0);
                        sb.append(countdown);
                    }

                    actionText.setText(sb.toString());

                    // Each tick posts exactly one successor, so at most one countdown message is
                    // pending at a time.
                    Message newMsg = countdownHandler.obtainMessage(0, countdown - 1);
                    countdownHandler.sendMessageDelayed(newMsg, 1000); // 每隔1秒发送一个新消息

                }

            }
        }
    };

    public PromoteDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Builds the button label from the regular price struck through in bold, the discount price in
     * bold right after it, then a line break and the description. The struck price and the
     * description pass 200 to getThemeColorWithAlpha and the discount price passes 240, all based
     * on colorOnAccent.
     */
    private Spannable buildPriceText(String price, String discountPrice, String purpose2) {
        SpannableString priceText = new SpannableString(price);
        priceText.setSpan(new StrikethroughSpan(), 0, priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceText.setSpan(new StyleSpan(Typeface.BOLD), 0, priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceText.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorWithAlpha(context, 200, R.attr.colorOnAccent)), 0, priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString discountText = new SpannableString(discountPrice);
        discountText.setSpan(new StyleSpan(Typeface.BOLD), 0, priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountText.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorWithAlpha(context, 240, R.attr.colorOnAccent)), 0, priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString description2 = new SpannableString(purpose2);
        description2.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorWithAlpha(context, 200, R.attr.colorOnAccent)), 0, description2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(priceText).append(discountText).append(StringUtil.lineSeparator).append(description2);
        return builder;
    }

    private void initViews() {
        title2 = findViewById(R.id.tv_title);
        title2.setText("限时优惠");

        actionText = findViewById(R.id.tv_action);
        actionText.setVisibility(View.VISIBLE);
        actionText.setTextAppearance(R.style.DialogTitleStyle);

        discountText = findViewById(R.id.tv_discount);
        discountText.setText("终生会员 80% 限时折扣进行中…");
        discountText.setSelected(true);

        positiveButton = findViewById(R.id.button_positive);
        // The description under the prices comes from a string resource, while both prices are
        // fixed literals.
        positiveButton.setText(buildPriceText("￥79.00", "￥63.20", getStringById(R.string.activate_five_devices)));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the pending message stops the countdown, so this dialog no longer
                // dismisses itself while the purchase dialog is open on top of it.
                countdownHandler.removeMessages(0);
                actionText.setVisibility(View.GONE);
                String originalText = getStringById(R.string.purchase_activation_code_description);
                // The placeholder must match the resource text exactly, or the replacement changes
                // nothing; the HTML is parsed only after the price has been substituted.
                SpannableString text = new SpannableString(Html.fromHtml(originalText.replace("¥00.00", "￥63.20"), Html.FROM_HTML_MODE_LEGACY));
                int index = TextUtils.indexOf(text, "contact@noteapp.example");
                // indexOf returns -1 when the contact string is absent, and that skips the span; a
                // failure to resolve the accent colour is logged and the text stays unstyled.
                if (index > 0) {
                    try {
                        text.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)), index, index + "contact@noteapp.example".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }

                PurchaseCodeDialog purchaseCodeDialog = new PurchaseCodeDialog(context);
                // Passing the prepared text makes PurchaseCodeDialog show it instead of building
                // its default description.
                purchaseCodeDialog.setMessage(text);
                purchaseCodeDialog.show();
            }
        });

        negativeButton = findViewById(R.id.button_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        countdownHandler.removeMessages(0);
        super.dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Message msg = countdownHandler.obtainMessage(0, 60);
        // Sent without delay, so the first label appears as soon as the window attaches, and each
        // new attach restarts the count from 60.
        countdownHandler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_promote);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Posted with zero delay so requestFocus runs after the current focus change has been
            // dispatched.
            postDelayedToDecor(new Runnable() {
                @Override
                public void run() {
                    discountText.requestFocus();
                }
            }, 0);

        }
    }
}
