/*
 * Shows every folder name as a tag in a wrapping list, highlighting the selected tags and
 * forwarding tag taps to an outside listener. Three header buttons act on the list. The add button
 * opens CreateTagDialog, creates a folder from its text and inserts the folder's name at the top.
 * The other two sort the tags alphabetically or reverse their order. selectedTags is read only
 * while the views are built, so it must be set before the dialog is created. The click listener is
 * read at tap time, so it can be set at any point.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TagAdapter;
import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.notes.text.FolderManager2;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter.OnItemClickListener;
import com.telvira.android.edit.keyboard.KeyboardManager;
import com.telvira.android.entity.FolderEntity;

import java.util.Collection;

public class TagsDialog extends BaseDialog {

    private RecyclerView recyclerView;
    /**
     * The tags to highlight, handed to the adapter once in setupViews; later calls to the setter
     * do not change the list already shown.
     */
    private Collection selectedTags;
    /**
     * May be null, in which case tag taps are ignored.
     */
    private OnItemClickListener onTagClickListener;

    public TagsDialog(Context context) {
        super(context);
    }

    private void setupViews() {
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.add_tags);
        ImageView imageView = findViewById(R.id.iv_primary_button);
        imageView.setImageResource(R.drawable.ic_add);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateTagDialog tagInputDialog = new CreateTagDialog(context);
                tagInputDialog.setCallback(new DialogCallback<CreateTagDialog>() {

                    @Override
                    public void onNegative(CreateTagDialog tagInputDialog) {
                        dismissDialog(tagInputDialog);
                    }

                    @Override
                    public void onPositive(CreateTagDialog tagInputDialog) {
                        handleConfirm(tagInputDialog);
                    }

                    public void dismissDialog(CreateTagDialog tagInputDialog) {
                        tagInputDialog.dismiss();
                    }

                    public void handleConfirm(CreateTagDialog tagInputDialog) {
                        String tag = tagInputDialog.getInputText();
                        // Empty input keeps the input dialog open and brings the keyboard back
                        // instead of creating a folder.
                        if (TextUtils.isEmpty(tag)) {
                            tagInputDialog.showInputKeyboard();
                        } else {
                            tagInputDialog.dismiss();
                            // The name taken from the returned entity is inserted at position 0,
                            // so a new tag appears first whatever the current order.
                            FolderEntity folderEntity = FolderManager2.getInstance().createFolder(tag);
                            TagAdapter tagAdapter = (TagAdapter) recyclerView.getAdapter();
                            tagAdapter.insert(folderEntity.getName(), 0);
                            // Refreshes the empty-state display now that the list has changed.
                            updateEmptyState(recyclerView);
                        }
                    }
                });
                tagInputDialog.show();
            }
        });
        // The same local variable is reused for the secondary button.
        imageView = findViewById(R.id.iv_secondary_button);
        imageView.setImageResource(R.drawable.ic_order_ascending);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TagAdapter tagAdapter = (TagAdapter) recyclerView.getAdapter();
                tagAdapter.sortAlphabetically();
                // The whole list is rebound because sorting can move every item.
                tagAdapter.notifyItemsChanged();
            }
        });
        imageView = findViewById(R.id.iv_tertiary_button);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TagAdapter tagAdapter = (TagAdapter) recyclerView.getAdapter();
                // Flips the current order, so after sorting it turns ascending into descending.
                tagAdapter.reverseOrder();
                tagAdapter.notifyItemsChanged();
            }
        });
        TagAdapter tagAdapter = new TagAdapter(context, R.layout.item_tag);
        // The list starts with every folder name, and the selected ones are highlighted rather
        // than filtered.
        tagAdapter.addAll(KeyboardManager.getFolderNames());
        tagAdapter.setHighlightTags(selectedTags);
        tagAdapter.setClickListener(new OnItemClickListener<CharSequence>() {
            public void onTagClick(View view, final CharSequence tag) {
                // A tap reaches the outside listener only when one is set, and any exception it
                // throws is logged.
                if (!EmptyUtils.isNull(onTagClickListener)) {
                    try {
                        onTagClickListener.onItemClick(view, tag);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            @Override
            public void onItemClick(View view, CharSequence data) {
                onTagClick(view, data);
            }
        });
        // The field is assigned after the button handlers are created; they read it only when
        // clicked, by which point it is set.
        recyclerView = findViewById(R.id.recycler_view_tags);
        // A flexbox layout wraps the tags onto as many rows as needed.
        recyclerView.setLayoutManager(ViewHelper.createFlexboxLayoutManager(context, 0, 0));
        recyclerView.setAdapter(tagAdapter);
        updateEmptyState(recyclerView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tags);
        try {
            setupViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void setSelectedTags(Collection highlightTags) {
        this.selectedTags = highlightTags;
    }

    public void setOnTagClickListener(OnItemClickListener onItemClickListener) {
        this.onTagClickListener = onItemClickListener;
    }
}
