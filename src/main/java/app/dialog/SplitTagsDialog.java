/*
 * Lists the tags from setTags in a RecyclerView with a flexbox layout and forwards each tapped tag
 * to the listener from setItemClickListener. The header's add button opens CreateTagDialog. A
 * non-empty name creates a folder through FolderManager2 and puts its name at the top of the list,
 * while an empty name shakes the input and keeps that dialog open. Two more header buttons sort
 * the list alphabetically or reverse it in place through the TagAdapter. Call setTags before show,
 * because the adapter is filled once in initViews.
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
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;

import java.util.Collection;

public class SplitTagsDialog extends BaseDialog
{
    private RecyclerView tagList;
    private BaseListAdapter.OnItemClickListener itemClickListener;
    /**
     * Read only once, when initViews fills the adapter. Later changes to the collection do not
     * reach the list.
     */
    private Collection tags;

    public SplitTagsDialog(Context context)
    {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_split_tags);
        try
        {
            initViews();
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * 初始化视图
     */
    private void initViews()
    {
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.add_tags);

        ImageView primaryButton = findViewById(R.id.iv_primary_button);
        primaryButton.setImageResource(R.drawable.ic_add);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A fresh dialog is made on every tap and given no folder, so it opens with an
                // empty field and the create label.
                CreateTagDialog dialog = new CreateTagDialog(context);
                dialog.setCallback(new DialogCallback<CreateTagDialog>()
                {
                    @Override
                    public void onNegative(CreateTagDialog dialog)
                    {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(CreateTagDialog dialog)
                    {
                        // getInputText already trims, so a name of only spaces counts as empty
                        // here and leaves the dialog open.
                        String tagTitle = dialog.getInputText();
                        if (TextUtils.isEmpty(tagTitle))
                        {
                            dialog.showInputKeyboard();
                            return;
                        }

                        // The dialog closes only after the name passes the empty check. The name
                        // is read back from the created entity and inserted at position 0, so the
                        // new tag appears first whatever the current order.
                        dialog.dismiss();
                        FolderManager2 folderManager = FolderManager2.getInstance();
                        FolderEntity folderEntity = folderManager.createFolder(tagTitle);
                        ((TagAdapter) tagList.getAdapter()).insert(folderEntity.getName(), 0);
                    }
                });
                dialog.show();
            }
        });

        // Sorting and reversing work on the adapter's current items, so tags added through the add
        // button are included.
        ImageView alphabeticalSortButton = findViewById(R.id.iv_secondary_button);
        alphabeticalSortButton.setImageResource(R.drawable.ic_order_ascending);
        alphabeticalSortButton.setVisibility(View.VISIBLE);
        alphabeticalSortButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TagAdapter tagAdapter = (TagAdapter) tagList.getAdapter();
                tagAdapter.sortAlphabetically();
                tagAdapter.notifyItemsChanged();
            }
        });

        // Unlike the other two header buttons, this one keeps the icon and visibility set in the
        // layout.
        ImageView reverseOrderButton = findViewById(R.id.iv_tertiary_button);
        reverseOrderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TagAdapter tagAdapter = (TagAdapter) tagList.getAdapter();
                tagAdapter.reverseOrder();
                tagAdapter.notifyItemsChanged();
            }
        });

        TagAdapter tagAdapter = new TagAdapter(context, R.layout.item_tag);
        tagAdapter.addAll(tags);
        tagAdapter.setClickListener(new BaseListAdapter.OnItemClickListener<CharSequence>()
        {
            @Override
            public void onItemClick(View view, CharSequence tagTitle)
            {
                // A tap with no listener set does nothing, and exceptions thrown by the listener
                // are logged.
                if (!EmptyUtils.isNull(itemClickListener))
                {
                    try
                    {
                        itemClickListener.onItemClick(view, tagTitle);
                    }
                    catch (Exception e)
                    {
                        AppLog.logException(e);
                    }
                }
            }
        });
        // tagList is assigned only here, after the header handlers that use it are created. Those
        // handlers read it at click time, when it is already set.
        tagList = findViewById(R.id.recycler_view_tags);
        // Tags of different widths wrap across rows instead of forming a fixed grid.
        tagList.setLayoutManager(ViewHelper.createFlexboxLayoutManager(context, 0, 0));
        tagList.setAdapter(tagAdapter);
        // Called once here. Adding a tag later does not call it again.
        updateEmptyState(tagList);
    }


    public void setTags(Collection tags)
    {
        this.tags = tags;
    }

    public void setItemClickListener(BaseListAdapter.OnItemClickListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }
}
