/*
 * Shows read-only details for a FolderEntity: its name, note count, a tinted cover icon and a
 * creation date derived from its id. The caller hands over the model through setModel. onCreate
 * only binds views and wires the Done button. onWindowFocusChanged fills the views on every focus
 * gain, so counts are queried again whenever the dialog regains focus. Folders of type 0 and type
 * 1 are read through different managers and get different covers. Any other model only has its
 * heading reset.
 */
package app.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;

import app.base.BaseDialog;
import app.base.BaseModel;
import app.log.AppLog;
import app.notes.text.CategoryManager;
import app.notes.text.FolderManager;
import app.notes.text.FolderManager2;
import app.util.DeviceUtils;
import app.util2.DateFormatUtils;

public class InformationDialog extends BaseDialog {

    private TextView titleView;
    private TextView nameView;
    private TextView countView;
    private TextView creationDateView;
    private ImageView coverView;
    /**
     * Read on every focus gain rather than at creation, so setModel can be called any time before
     * the dialog first gains focus.
     */
    private BaseModel model;

    public InformationDialog(Context context) {
        super(context);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.information);
        coverView = findViewById(R.id.iv_cover);
        nameView = findViewById(R.id.tv_name);
        countView = findViewById(R.id.tv_count);
        creationDateView = findViewById(R.id.tv_creation_date);

        // The negative button is hidden, so Done is the only button and it simply dismisses.
        findViewById(R.id.button_negative).setVisibility(View.GONE);
        TextView doneButton = findViewById(R.id.button_positive);
        doneButton.setText(R.string.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_information);
        // A failure while binding views is logged instead of crashing the dialog.
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on each focus gain, not once, so returning to the dialog refreshes the count
        // from the manager.
        if (hasFocus) {
            if (model instanceof FolderEntity) {
                FolderEntity folderEntity = (FolderEntity) model;
                nameView.setText(folderEntity.getName());

                // A FolderEntity whose type is neither 0 nor 1 gets its name set but keeps the
                // layout's count, cover and date.
                if (folderEntity.getType() == 0) {
                    FolderManager folderManager = FolderManager.getInstance();
                    countView.setText(Long.toString(folderManager.getNoteCount(folderEntity)));
                    CategoryManager categoryManager = CategoryManager.getInstance();
                    // For type 0 the cover tint comes from the color of the category that owns the
                    // folder.
                    CategoryEntity categoryEntity = categoryManager.getCategoryOfFolder(folderEntity);
                    coverView.setImageTintList(ColorStateList.valueOf(categoryEntity.obtainColor()));
                    // The id is used as a creation time in milliseconds. An id later than
                    // System.currentTimeMillis is replaced by DeviceUtils.getCurrentTime, so an id
                    // one hour in the future shows the current time instead.
                    long timestamp = folderEntity.getId();
                    if (timestamp > System.currentTimeMillis()) {
                        timestamp = DeviceUtils.getCurrentTime(context);
                    }
                    creationDateView.setText(DateFormatUtils.formatDateAndTime(1, 3, timestamp));
                } else if (1 == folderEntity.getType()) {
                    // Type 1 counts through FolderManager2 and always shows the tag icon in one
                    // fixed color rather than a category color.
                    FolderManager2 folderManager = FolderManager2.getInstance();
                    countView.setText(Long.toString(folderManager.countNotes(folderEntity)));
                    coverView.setImageResource(R.drawable.ic_tag);
                    coverView.setImageTintList(ColorStateList.valueOf(Color.parseColor("#00C5AA")));
                    long timestamp = folderEntity.getId();
                    if (timestamp > System.currentTimeMillis()) {
                        timestamp = DeviceUtils.getCurrentTime(context);
                    }
                    creationDateView.setText(DateFormatUtils.formatDateAndTime(1, 3, timestamp));
                }

            } else {
                titleView.setText(R.string.information);
            }
        }
    }

    public void setModel(BaseModel model) {
        this.model = model;
    }
}
