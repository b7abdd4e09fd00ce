/*
 * Bottom sheet that previews a note's text and lets the user move it to another folder or delete
 * it. Tapping the title turns its arrow and opens a FolderPopup below it. Choosing a folder
 * different from the current one stores it and shows its name; once the arrow animation ends, the
 * popup closes and the listener's onPositive runs, where getFolder returns the choice. The delete
 * button calls onNegative. setNote must come before the dialog is shown, since onCreate builds the
 * preview from it.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import app.animation.ExpandArrowDrawable;
import app.base.BaseBottomSheetDialog;
import app.base.BaseModel;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.notes.text.EditorSettings;
import app.notes.text.NoteActions;
import app.paint.TextPaintUtils;
import app.popup.FolderPopup;
import app.util2.EmptyUtils;

public class NoteActionDialog extends BaseBottomSheetDialog {

    private ImageView primaryButton;
    private NoteEntity note;
    private TextView titleView, contentView;
    private DialogCallback listener;
    private FolderEntity folder;
    private ExpandArrowDrawable arrowAnimator;

    public NoteActionDialog(Context context) {
        super(context);
        // Created with the dialog so its arrow drawables exist before initViews puts one on the
        // title.
        arrowAnimator = new ExpandArrowDrawable(context);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setCompoundDrawablesRelative(null, null, arrowAnimator.getRightArrow(), null);
        titleView.setText(R.string.move);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                arrowAnimator.animateRightArrow(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The popup opens as soon as the arrow starts turning, not after it
                        // finishes.
                        titleView.setCompoundDrawablesRelative(null, null, arrowAnimator.getRightArrow(), null);
                        showFolderPopup();
                    }
                });
            }
        });
        primaryButton = (ImageView) findViewById(R.id.iv_primary_button);
        primaryButton.setImageResource(R.drawable.ic_delete);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog does not dismiss itself here; the listener decides what delete does
                // and whether to close.
                if (EmptyUtils.isNotNull(listener)) {
                    listener.onNegative(NoteActionDialog.this);
                }
            }
        });
        contentView = (TextView) findViewById(R.id.tv_content);
        // Size comes from EditorSettings in raw pixels, and only the extra line spacing is
        // replaced, keeping the view's current multiplier.
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, EditorSettings.getTextSize(context));
        contentView.setLineSpacing(EditorSettings.getLineSpacing(), contentView.getLineSpacingMultiplier());
        contentView.setText(NoteActions.loadEditable(note), TextView.BufferType.EDITABLE);
        // Posted even with a zero delay, so the paint setup and attachment refresh run after
        // initViews returns, on a later message of the view's queue.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                TextPaintUtils.configure(contentView.getPaint());
                new AttachmentDetector(note).refreshAndInvalidate(contentView);
            }
        }, 0);
    }

    private void showFolderPopup() {
        // The popup is made as wide as the preview minus 24dp.
        final FolderPopup popup = new FolderPopup(context, contentView.getWidth() - getResources().getDimensionPixelSize(R.dimen.dp_24));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Any way of closing the popup turns the arrow back down.
                arrowAnimator.animateDownArrow(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        titleView.setCompoundDrawablesRelative(null, null, arrowAnimator.getDownArrow(), null);
                    }
                });
            }
        });
        popup.setItemListener(new BaseListAdapter.OnItemActionListener() {
            public void onFolderSelected(View view, FolderEntity folder) {
                // Picking the folder already held does nothing and leaves the popup open.
                if (!BaseModel.equals(NoteActionDialog.this.folder, folder)) {
                    NoteActionDialog.this.folder = folder;
                    titleView.setText(NoteActionDialog.this.folder.getName());
                    titleView.setCompoundDrawablesRelative(null, null, arrowAnimator.getDownArrow(), null);
                    // onPositive waits for the animation to end, so the listener runs after the
                    // popup has been dismissed and the title updated.
                    arrowAnimator.animateDownArrow(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            popup.dismiss();
                            if (EmptyUtils.isNotNull(listener)) {
                                listener.onPositive(NoteActionDialog.this);
                            }
                        }
                    });
                }
            }

            @Override
            public void onItemAction(View view, Object item) {
                onFolderSelected(view, (FolderEntity) item);
            }
        });
        // Drops below the title, offset 24dp right and 8dp down, and updateCategory(true) runs
        // only after the popup is showing.
        popup.showAsDropDown(titleView, getResources().getDimensionPixelSize(R.dimen.dp_24), getResources().getDimensionPixelSize(R.dimen.dp_8));
        popup.updateCategory(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_review);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public FolderEntity getFolder() {
        return folder;
    }

    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }

    public void setNote(NoteEntity note) {
        this.note = note;
    }

}
