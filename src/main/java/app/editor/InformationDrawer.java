/*
 * Drives the editor's end-side information drawer. It shows a note's dates, folder path, last
 * device and counts, lets the user change the creation date or move the note to another folder,
 * and exports the note in one of six formats. When the drawer finishes opening, the editor content
 * is saved and loadNoteInfo runs. That fills the date, folder, device and attachment fields at
 * once, and the word, character and paragraph counts once NoteStatistics finishes on a background
 * task. Exporting takes two calls: a tap in the horizontal format list records exportType and
 * calls FilePickerHelper, and exportNote then writes to a Uri given by the caller in that recorded
 * format.
 */
package app.editor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.activity.EditorActivity;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.EpubExporter;
import com.telvira.android.export.ImageGenerator;
import com.telvira.android.export.NoteHtmlRenderer;
import com.telvira.android.export.PdfGenerator;
import com.telvira.android.export.TextFileIo;

import app.adapter.FileTypeAdapter;
import app.callback.DialogCallback;
import app.dialog.ChooseFolderDialog;
import app.dialog.DateTimePickerDialog;
import app.dialog.ExportDialog;
import app.event.MessageEvent;
import app.log.AppLog;
import app.markdown.MarkdownGenerator;
import app.mediastore.FilePickerHelper;
import app.base.BaseModel;
import app.note.query.GreenDaoManager;
import app.notes.text.FolderManager;
import app.notes.text.NoteActions;
import app.notes.text.ThemeUtils;
import app.settings.AppSettings;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.ui.SortField;
import app.util.DeviceUtils;
import app.util.FileNameUtils;
import app.util.KeyboardUtils;
import app.util.LocaleUtils;
import app.util.StringUtil;
import app.util.ViewHelper;
import app.util2.DateFormatUtils;

import java.io.OutputStream;
import java.text.DateFormat;

/**
 * Keeps the note passed at construction and reads live data, such as content text and attachment
 * count, back from the EditorActivity.
 */
public class InformationDrawer {

    private TextView modificationDayView;
    private TextView modificationDateView;
    private TextView creationDateView;
    private TextView deviceView;
    private TextView wordCountView;
    private TextView characterCountView;
    private TextView paragraphCountView;
    private TextView attachmentCountView;
    private TextView folderView;
    private View drawerView;
    private RecyclerView recyclerView;
    private DrawerLayout drawerLayout;
    private EditorActivity activity;
    /**
     * Display label of the last format tapped in the export list. It is compared with the same
     * string resources in exportNote, so while it is null or unmatched, exportNote writes nothing.
     */
    private String exportType;
    /**
     * The date and move actions change this object in place and persist it. loadNoteInfo instead
     * reads dates and folder from activity.getNote().
     */
    private NoteEntity note;
    /**
     * Receives drawer events and also drives the arrow drawable's progress; the start-up animator
     * in initViews feeds it slide offsets directly.
     */
    private ActionBarDrawerToggle drawerToggle;
    private FileTypeAdapter exportAdapter;
    private ImageView menuButton;

    /**
     * Builds every view and listener in one pass. An exception from initViews is logged rather
     * than thrown, so the drawer may be only partly wired, but the finally block still applies
     * ViewHelper.scaleDrawerEdge to the end edge.
     */
    public InformationDrawer(EditorActivity activity, DrawerLayout drawerLayout, NoteEntity noteEntity) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.note = noteEntity;
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            ViewHelper.scaleDrawerEdge(drawerLayout, Gravity.END, 2);
        }
    }

    /**
     * Puts the number on one line and a styled label beneath it, using setText then two appends so
     * the number keeps the TextView's own style. For 3 attachments the view reads "3", a line
     * separator, then the attachments label. The other count methods follow the same pattern.
     */
    private void showAttachmentCount(int attachmentCount) {
        attachmentCountView.setText(Integer.toString(attachmentCount));
        attachmentCountView.append(StringUtil.lineSeparator);
        attachmentCountView.append(buildCountText(activity.getString(R.string.attachments)));
    }

    private void showCharacterCount(int characterCount) {
        characterCountView.setText(Integer.toString(characterCount));
        characterCountView.append(StringUtil.lineSeparator);
        characterCountView.append(buildCountText(activity.getString(R.string.characters)));
    }

    private void showCreationDate(long creationDate) {
        creationDateView.setText(DateFormatUtils.formatDateAndTime(DateFormat.LONG, DateFormat.SHORT, creationDate));
    }

    private void showFolder(CharSequence folder) {
        folderView.setText(folder);
    }

    private void showDevice(String device) {
        deviceView.setText(device);
    }

    /**
     * Splits the timestamp across two views: the two-digit day of month ("dd", e.g. 05) in one,
     * and month name, year and short time joined by spaces in the other.
     */
    private void showModificationDate(long modificationDate) {
        modificationDayView.setText(DateFormatUtils.formatWithPattern(modificationDate, "dd"));
        modificationDateView.setText(TextUtils.concat(DateFormatUtils.formatWithPattern(modificationDate, "MMMM yyyy"), " ", DateFormatUtils.formatTime(DateFormat.SHORT, modificationDate)));
    }

    private void showParagraphCount(int paragraphCount) {
        paragraphCountView.setText(Integer.toString(paragraphCount));
        paragraphCountView.append(StringUtil.lineSeparator);
        paragraphCountView.append(buildCountText(activity.getString(R.string.paragraphs)));
    }

    private void showWordCount(int wordCount) {
        wordCountView.setText(Integer.toString(wordCount));
        wordCountView.append(StringUtil.lineSeparator);
        wordCountView.append(buildCountText(activity.getString(R.string.words)));
    }

    /**
     * Hands the suggested file name and MIME type to FilePickerHelper; no note data is written
     * here, that happens later in exportNote.
     */
    private void shareFile(Activity activity, String fileName, String mimetype) {
        FilePickerHelper.shareFile(activity, 10025, mimetype, fileName);
    }

    /**
     * Covers the whole label with two spans: the theme's tertiary text colour and a NORMAL style.
     * The exclusive-exclusive flags stop the spans from spreading onto text appended before or
     * after.
     */
    private SpannableString buildCountText(String text) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(activity, R.attr.textColorTertiary)), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.NORMAL), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Fills the drawer in two phases. onStart sets the fields that need no text scan, from
     * activity.getNote() and the activity's attachment count. doInBackground computes the
     * full-text counts from the note field, and onResult shows them.
     */
    private void loadNoteInfo() {
        AsyncTaskRunner.execute(new BackgroundTask<NoteStatistics>() {
            @Override
            public NoteStatistics doInBackground() {
                NoteStatistics noteStatistics = new NoteStatistics();
                noteStatistics.update(note);
                return noteStatistics;
            }
        }, new TaskCallback<NoteStatistics>() {
            @Override
            public void onStart() {
                NoteEntity note = activity.getNote();
                showModificationDate(note.getModificationDate());
                showCreationDate(note.getCreationDate());
                showFolder(NoteStatistics.buildFolderPath(note, false));
                showDevice(NoteStatistics.getDevice(note));
                showAttachmentCount(activity.getAttachmentCount());
            }

            @Override
            public void onResult(NoteStatistics noteStatistics) {
                showWordCount(noteStatistics.getWordCount());
                showCharacterCount(noteStatistics.getCharacterCount());
                showParagraphCount(noteStatistics.getParagraphCount());
            }
        });
    }

    /**
     * Registers the listeners and looks up the TextViews before the start-up animator runs,
     * because its end listener writes into those views. drawerToggle is also assigned before the
     * animator starts, since each update calls it.
     */
    private void initViews() {
        exportAdapter = new FileTypeAdapter(activity, R.layout.item_export);
        // This order fixes the order of formats in the list. The same six string resources are
        // matched again in onExportTypeSelected and exportNote, so any new format must be added in
        // all three places.
        exportAdapter.addItems(new String[]{
                activity.getString(R.string.plain_text),
                activity.getString(R.string.pdf),
                activity.getString(R.string.jpeg),
                activity.getString(R.string.electronic_publication),
                activity.getString(R.string.html),
                activity.getString(R.string.markdown)
        });
        exportAdapter.setClickListener(new BaseListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Object data) {
                onExportTypeSelected(v, (String) data);
            }

            // Maps the tapped label to an extension and MIME type; the PDF label, for example,
            // gives a name built with "pdf" and "application/pdf". A label matching none of the
            // six still sets exportType but shares nothing.
            public void onExportTypeSelected(View v, String type) {
                exportType = type;
                if (activity.getString(R.string.plain_text).equals(exportType)) {
                    shareFile(activity, FileNameUtils.buildFileName(note, "txt"), "text/plain");
                } else if (activity.getString(R.string.pdf).equals(exportType)) {
                    shareFile(activity, FileNameUtils.buildFileName(note, "pdf"), "application/pdf");
                } else if (activity.getString(R.string.jpeg).equals(exportType)) {
                    shareFile(activity, FileNameUtils.buildFileName(note, "jpeg"), "image/jpeg");
                } else if (activity.getString(R.string.electronic_publication).equals(exportType)) {
                    shareFile(activity, FileNameUtils.buildFileName(note, "epub"), "application/epub+zip");
                } else if (activity.getString(R.string.html).equals(exportType)) {
                    shareFile(activity, FileNameUtils.buildFileName(note, "html"), "text/html");
                } else if (activity.getString(R.string.markdown).equals(exportType)) {
                    shareFile(activity, FileNameUtils.buildFileName(note, "md"), "text/markdown");
                }
            }
        });
        drawerView = drawerLayout.findViewById(R.id.drawer_information);
        menuButton = drawerView.findViewById(R.id.iv_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is rebuilt on every tap and its items carry no ids, so the click
                // listener tells them apart by comparing titles with the same strings later passed
                // to menu.add.
                PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(activity, R.style.PopupMenuStyle), v, Gravity.BOTTOM);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (TextUtils.equals(activity.getString(R.string.edit_creation_date), item.getTitle())) {
                            DateTimePickerDialog dialog = new DateTimePickerDialog(activity);
                            // The picker starts at the note's current creation date.
                            dialog.setTime(note.getCreationDate());
                            dialog.setPositiveText(activity.getString(R.string.confirm));
                            dialog.setCallback(new DialogCallback() {
                                @Override
                                public void onResult(Object data) {
                                    dismiss(((DateTimePickerDialog) data));
                                }

                                // Closes the dialog, then shows the chosen time, stores it on the
                                // note and writes the note through GreenDaoManager. Unlike the
                                // folder move, this runs directly inside the callback, with no
                                // background task.
                                public void dismiss(DateTimePickerDialog dialog) {
                                    dialog.dismiss();
                                    long selectedTimeMillis = dialog.getSelectedTimeMillis();
                                    creationDateView.setText(DateFormatUtils.formatDateAndTime(DateFormat.LONG, DateFormat.SHORT, selectedTimeMillis));
                                    note.setCreationDate(selectedTimeMillis); // 修改创建时间
                                    GreenDaoManager.updateEntities(note);
                                }
                            });
                            dialog.show();
                        } else if (TextUtils.equals(activity.getString(R.string.move), item.getTitle())) {
                            // The note's current folder becomes the dialog's preselection and is
                            // compared with the user's choice below.
                            FolderEntity folder = FolderManager.getInstance().getFolderOfNote(note);
                            ChooseFolderDialog dialog = new ChooseFolderDialog(activity);
                            dialog.setTitle(activity.getString(R.string.move));
                            dialog.setFolder(folder); // 设置默认笔记所在的笔记夹
                            dialog.setMultiSelect(true);
                            dialog.setFolderListener(new BaseListAdapter.OnItemActionListener() {
                                @Override
                                public void onItemAction(View v, Object data) {
                                    onFolderSelected(v, (FolderEntity) data);
                                }

                                public void onFolderSelected(View itemView, FolderEntity selectedFolder) {
                                    // BaseModel.equals decides whether the folder changed;
                                    // choosing the current folder leaves the dialog open and does
                                    // nothing.
                                    if (!BaseModel.equals(folder, selectedFolder)) {
                                        // 笔记不在笔记夹中或者移动到其他笔记夹之后，才会处理该逻辑
                                        dialog.dismiss();
                                        // On a background task, the note gets the new folder id, a
                                        // cleared entity tag, a fresh modification time and the
                                        // current device name before it is persisted. onResult
                                        // then hides progress, posts a "move_note" event with the
                                        // note and target folder, and redraws the folder line.
                                        AsyncTaskRunner.execute(new BackgroundTask<NoteEntity>() {
                                            @Override
                                            public NoteEntity doInBackground() {
                                                note.setFolderId(selectedFolder.getId());
                                                note.setEntityTag("");
                                                note.setModificationDate(System.currentTimeMillis());
                                                note.setDevice(DeviceUtils.getDeviceName());
                                                GreenDaoManager.updateEntities(note);
                                                return note;
                                            }
                                        }, new TaskCallback<NoteEntity>() {
                                            @Override
                                            public void onStart() {
                                                activity.showProgress();
                                            }

                                            @Override
                                            public void onResult(NoteEntity noteEntity) {
                                                activity.hideProgress();
                                                activity.postEvent(new MessageEvent("move_note", note, selectedFolder));
                                                folderView.setText(NoteStatistics.buildFolderPath(note, false));
                                            }
                                        });
                                    }
                                }
                            });
                            dialog.show();
                        }
                        // Every item click is reported as handled.
                        return true;
                    }
                });
                Menu menu = popupMenu.getMenu();
                menu.add(activity.getString(R.string.edit_creation_date));
                menu.add(activity.getString(R.string.move));
                popupMenu.show();
            }
        });
        modificationDayView = drawerView.findViewById(R.id.tv_modification_day);
        modificationDateView = drawerView.findViewById(R.id.tv_modification_date);
        creationDateView = drawerView.findViewById(R.id.tv_creation_date);
        deviceView = drawerView.findViewById(R.id.tv_last_edited_device);
        wordCountView = drawerView.findViewById(R.id.tv_words);
        characterCountView = drawerView.findViewById(R.id.tv_characters);
        paragraphCountView = drawerView.findViewById(R.id.tv_paragraphs);
        attachmentCountView = drawerView.findViewById(R.id.tv_attachments);
        folderView = drawerView.findViewById(R.id.tv_folder);

        recyclerView = drawerView.findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(ViewHelper.createSpacingItemDecoration(ThemeUtils.getDimenPixelSize(R.dimen.dp_4)));
        // Both the item-touch listener and the plain touch listener ask the DrawerLayout not to
        // intercept, so swipes on the horizontal export list reach the list instead of the drawer.
        // Returning false leaves normal touch handling in place.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, MotionEvent e) {
                drawerLayout.requestDisallowInterceptTouchEvent(true);
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                drawerLayout.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        recyclerView.setLayoutManager(ViewHelper.createOrientedLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        recyclerView.setAdapter(exportAdapter);

        // Arrow progress runs against the slide offset: 1 when closed, 0 when open, and 1 -
        // slideOffset in between, so half open gives 0.5.
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                getDrawerArrowDrawable().setProgress(1);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The content is saved before openDrawer below starts loadNoteInfo.
                activity.saveContent();
                getDrawerArrowDrawable().setProgress(0);
                drawerView.setClickable(true);
                // This reaches loadNoteInfo, so the info is refreshed each time the drawer
                // finishes opening, including after a swipe.
                openDrawer();
            }

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                getDrawerArrowDrawable().setProgress(1 - slideOffset);
                if (ThemeUtils.isReverseStatusBar(activity)) {
                    // With a reversed status bar, the activity title is visible only while the
                    // drawer is at most half open, e.g. visible at 0.5 and hidden at 0.6.
                    activity.setTitleVisible(slideOffset <= 0.5);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // The keyboard is hidden as soon as the drawer starts settling toward open or
                // closed.
                if (DrawerLayout.STATE_SETTLING == newState) {
                    KeyboardUtils.hideKeyboard(activity);
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.setScrimColor(ThemeUtils.getShadowColor(activity));
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();

        // Runs offsets from 1 down to 0 through drawerToggle.onDrawerSlide, ending as a closed
        // drawer would: arrow progress 1, and the title visible where that applies. With duration
        // and delay 0 it completes immediately, and onAnimationEnd then shows 0 in all four count
        // views, each with its label.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                drawerToggle.onDrawerSlide(drawerLayout, value);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showWordCount(0);
                showCharacterCount(0);
                showParagraphCount(0);
                showAttachmentCount(0);
            }
        });
        AppSettings.isTransitionAnimation();
        valueAnimator.setDuration(0);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setStartDelay(0);
        valueAnimator.start();
    }

    /**
     * Pads the info section below the status bar and the export section above the navigation bar.
     * The info width is dp_260 for Chinese locales and dp_280 otherwise. It needs drawerView from
     * initViews, and the parent must supply MarginLayoutParams for the cast to succeed.
     */
    public void updateLayout() {
        View layoutInformation = drawerView.findViewById(R.id.layout_information);
        layoutInformation.setPaddingRelative(0, activity.getStatusBarHeight(), 0, 0);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layoutInformation.getLayoutParams();
        layoutParams.width = LocaleUtils.isChinese(activity) ? activity.getResources().getDimensionPixelSize(R.dimen.dp_260) : activity.getResources().getDimensionPixelSize(R.dimen.dp_280);
        layoutInformation.setLayoutParams(layoutParams);
        drawerView.findViewById(R.id.layout_export).setPaddingRelative(0, 0, 0, activity.getNavigationBarHeight());
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.END);
    }

    /**
     * Writes the note to the Uri in the format recorded by the last export-list tap. Each branch
     * opens the stream through the ContentResolver inside try-with-resources on a background task
     * and logs any failure. It returns the Uri either way, so onResult always hides progress and
     * shows an ExportDialog for it. The text, PDF, HTML and Markdown branches first copy the
     * editor's current text into the note; the JPEG and EPUB branches use the note as it already
     * is.
     */
    public void exportNote(Uri uri) {
        if (activity.getString(R.string.plain_text).equals(exportType)) {
            AsyncTaskRunner.execute(new BackgroundTask<Uri>() {
                @Override
                public Uri doInBackground() {
                    ContentResolver contentResolver = activity.getContentResolver();
                    try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                        NoteActions.setContent(note, activity.getContentText());
                        // The editor text is written directly, not read back from the note.
                        TextFileIo.writeString(String.valueOf(activity.getContentText()), outputStream);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                    return uri;
                }
            }, new TaskCallback<Uri>() {
                @Override
                public void onStart() {
                    activity.showProgress();
                }

                @Override
                public void onResult(Uri uri) {
                    onExportComplete(uri);
                }

                public void onExportComplete(Uri uri) {
                    activity.hideProgress();
                    ExportDialog dialog = new ExportDialog(activity);
                    dialog.setUri(uri);
                    dialog.show();
                }
            });
        } else if (activity.getString(R.string.pdf).equals(exportType)) {
            AsyncTaskRunner.execute(new BackgroundTask<Uri>() {
                @Override
                public Uri doInBackground() {
                    ContentResolver contentResolver = activity.getContentResolver();
                    try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                        NoteActions.setContent(note, activity.getContentText());
                        PdfGenerator.writePdf(activity, outputStream, false, note.getIdentifier(), SortField.NONE, note);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                    return uri;
                }
            }, new TaskCallback<Uri>() {
                @Override
                public void onStart() {
                    activity.showProgress();
                }

                @Override
                public void onResult(Uri uri) {
                    onExportComplete(uri);
                }

                public void onExportComplete(Uri uri) {
                    activity.hideProgress();
                    ExportDialog dialog = new ExportDialog(activity);
                    dialog.setUri(uri);
                    dialog.show();
                }
            });
        } else if (activity.getString(R.string.jpeg).equals(exportType)) {
            AsyncTaskRunner.execute(new BackgroundTask<Uri>() {
                @Override
                public Uri doInBackground() {
                    ContentResolver contentResolver = activity.getContentResolver();
                    try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                        ImageGenerator.writeNoteImage(activity, note, outputStream);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                    return uri;
                }
            }, new TaskCallback<Uri>() {
                @Override
                public void onStart() {
                    activity.showProgress();
                }

                @Override
                public void onResult(Uri uri) {
                    onExportComplete(uri);
                }

                public void onExportComplete(Uri uri) {
                    activity.hideProgress();
                    ExportDialog dialog = new ExportDialog(activity);
                    dialog.setUri(uri);
                    dialog.show();
                }
            });
        } else if (activity.getString(R.string.electronic_publication).equals(exportType)) {
            AsyncTaskRunner.execute(new BackgroundTask<Uri>() {
                @Override
                public Uri doInBackground() {
                    ContentResolver contentResolver = activity.getContentResolver();
                    try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                        // The EPUB writer also receives the base file name that FileNameUtils
                        // derives from the note.
                        EpubExporter.writeEpub(activity, outputStream, FileNameUtils.getBaseName(note), note);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                    return uri;
                }
            }, new TaskCallback<Uri>() {
                @Override
                public void onStart() {
                    activity.showProgress();
                }

                @Override
                public void onResult(Uri uri) {
                    onExportComplete(uri);
                }

                public void onExportComplete(Uri uri) {
                    activity.hideProgress();
                    ExportDialog dialog = new ExportDialog(activity);
                    dialog.setUri(uri);
                    dialog.show();
                }
            });
        } else if (activity.getString(R.string.html).equals(exportType)) {
            AsyncTaskRunner.execute(new BackgroundTask<Uri>() {
                @Override
                public Uri doInBackground() {
                    ContentResolver contentResolver = activity.getContentResolver();
                    try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                        NoteActions.setContent(note, activity.getContentText());
                        TextFileIo.writeString(NoteHtmlRenderer.renderHtml(note), outputStream);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                    return uri;
                }
            }, new TaskCallback<Uri>() {
                @Override
                public void onStart() {
                    activity.showProgress();
                }

                @Override
                public void onResult(Uri uri) {
                    onExportComplete(uri);
                }

                public void onExportComplete(Uri uri) {
                    activity.hideProgress();
                    ExportDialog dialog = new ExportDialog(activity);
                    dialog.setUri(uri);
                    dialog.show();
                }
            });
        } else if (activity.getString(R.string.markdown).equals(exportType)) {
            AsyncTaskRunner.execute(new BackgroundTask<Uri>() {
                @Override
                public Uri doInBackground() {
                    ContentResolver contentResolver = activity.getContentResolver();
                    try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                        NoteActions.setContent(note, activity.getContentText());
                        TextFileIo.writeString(MarkdownGenerator.notesToMarkdown(true, note), outputStream);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                    return uri;
                }
            }, new TaskCallback<Uri>() {
                @Override
                public void onStart() {
                    activity.showProgress();
                }

                @Override
                public void onResult(Uri uri) {
                    onExportComplete(uri);
                }

                public void onExportComplete(Uri uri) {
                    activity.hideProgress();
                    ExportDialog dialog = new ExportDialog(activity);
                    dialog.setUri(uri);
                    dialog.show();
                }
            });
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.END);
    }

    /**
     * Loads the info right away; when the opening finishes, onDrawerOpened calls this method
     * again, so a drawer opened this way loads its info twice.
     */
    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.END);
        loadNoteInfo();
    }

}
