/*
 * Keeps an in-memory map of note categories, keyed by id, in step with storage through
 * GreenDaoManager, and passes folder work to FolderManager. loadCategories fills the map from
 * storage and makes sure two fixed categories exist: id 0, an ordinary category of type 0, and id
 * Long.MAX_VALUE, of type 1, which holds tags. Create, update and delete change the map and
 * storage together, and update also stamps the affected notes as modified. The getters read only
 * the map, so they return nothing useful until loadCategories or reset has run.
 */
package app.notes.text;

import android.graphics.Color;

import com.telvira.android.R;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import app.log.AppLog;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.util.DeviceUtils;
import app.util2.EmptyUtils;

public class CategoryManager {

    /**
     * Created lazily on the first getInstance call; the map and the query helper live as long as
     * this one instance.
     */
    private static CategoryManager instance;

    /**
     * Keys are the Long ids from CategoryEntity.getId. Insertion order is kept, so entities that
     * compare equal in a sort stay in load order.
     */
    private LinkedHashMap categoryMap = new LinkedHashMap(256);
    private NoteQueryHelper store = new NoteQueryHelper();

    private CategoryManager() {
    }

    public static final CategoryManager getInstance() {
        if (EmptyUtils.isNull(instance)) {
            instance = new CategoryManager();
        }
        return instance;
    }

    /**
     * Adds or replaces by id without writing to storage; returns the entity previously held under
     * that id, or null.
     */
    public CategoryEntity putCategory(CategoryEntity category) {
        return (CategoryEntity) categoryMap.put(category.getId(), category);
    }

    /**
     * 新建类别
     *
     * @param name  名称
     * @param color 颜色
     * @return 类别
     */
    public CategoryEntity createCategory(String name, int color) {
        // The id is the creation time in milliseconds, so two categories made in the same
        // millisecond share an id, and the later one replaces the earlier in both the map and
        // storage.
        CategoryEntity category = new CategoryEntity(System.currentTimeMillis());
        category.setName(name);
        category.setColor(color);
        categoryMap.put(category.getId(), category);
        GreenDaoManager.insertOrReplaceEntities(category);
        return category;
    }

    public FolderEntity createFolder(CategoryEntity category, String name, boolean pinned) {
        return FolderManager.getInstance().createFolder(category, name, pinned);
    }

    public List deleteCategory(CategoryEntity category) {
        // The folder list comes from storage, not the map, and is returned so the caller knows
        // which folders were removed.
        List folders = store.listFoldersInCategory(category);
        FolderManager folderManager = FolderManager.getInstance();
        // Each folder's notes are handled by FolderManager.deleteFolder before the category itself
        // is removed.
        for (FolderEntity folder : (List<FolderEntity>) folders) {
            folderManager.deleteFolder(folder);
            GreenDaoManager.deleteEntities(folder);
        }
        categoryMap.remove(category.getId());
        GreenDaoManager.deleteEntities(category);
        return folders;
    }

    public CategoryEntity updateCategory(CategoryEntity category, String name, int color) {
        category.setName(name);
        category.setColor(color);
        // The put keeps the entity registered under its id even if it was not in the map before.
        categoryMap.put(category.getId(), category);
        GreenDaoManager.updateEntities(category);
        FolderManager folderManager = FolderManager.getInstance();
        // Folders are read from FolderManager's map, and each one's notes get a new modification
        // date, so every note under the changed category is stamped.
        for (FolderEntity folder : (List<FolderEntity>) getFoldersOfCategory(category)) {
            folderManager.markNotesModified(folder);
        }
        return category;
    }

    public CategoryEntity getCategoryOfFolder(FolderEntity folder) {
        // Tag folders all map to the fixed tags category with id Long.MAX_VALUE, whatever their
        // stored category id.
        if (folder.isTag()) {
            return (CategoryEntity) categoryMap.get(Long.MAX_VALUE);
        }
        long categoryId = folder.getCategoryId();
        // Returns null when the id is not in the map, for example a category deleted or not yet
        // loaded.
        return (CategoryEntity) categoryMap.get(categoryId);
    }

    public List getFoldersOfCategory(CategoryEntity category) {
        return FolderManager.getInstance().getFoldersInCategory(category);
    }

    public List getTags() {
        return FolderManager2.getInstance().getAllFolders();
    }

    /**
     * Synchronized on this instance so two loads do not interleave. The map is not cleared first;
     * reset does that before calling here.
     */
    public synchronized void loadCategories() {
        try {
            List categories = store.listCategories();
            for (Iterator iterator = categories.iterator(); iterator.hasNext(); ) {
                CategoryEntity category = (CategoryEntity) iterator.next();
                categoryMap.put(category.getId(), category);
            }
            // The default category with id 0 is created and saved only when storage did not return
            // one.
            if (EmptyUtils.isNull((CategoryEntity) categoryMap.get(0L))) {
                CategoryEntity category = new CategoryEntity(0L);
                category.setType(0);
                category.setColor(Color.parseColor("#38B0EB"));
                category.setName(ThemeUtils.getString(R.string.category));
                categoryMap.put(category.getId(), category);
                GreenDaoManager.insertOrReplaceEntities(category);
            }
            CategoryEntity category = (CategoryEntity) categoryMap.get(Long.MAX_VALUE);
            if (EmptyUtils.isNull(category)) {
                category = new CategoryEntity(Long.MAX_VALUE);
                category.setType(1);
                category.setColor(Color.parseColor("#00C5AA"));
                category.setName(ThemeUtils.getString(R.string.tags));
                categoryMap.put(category.getId(), category);
                GreenDaoManager.insertOrReplaceEntities(category);
            } else {
                // An existing tags category always gets its color and localized name reset in
                // memory; these are written to storage only when its type also had to be set to 1.
                category.setColor(Color.parseColor("#00C5AA"));
                category.setName(ThemeUtils.getString(R.string.tags));
                if (1 != category.getType()) {
                    category.setType(1);
                    categoryMap.put(category.getId(), category);
                    GreenDaoManager.insertOrReplaceEntities(category);
                }
            }

        } catch (Exception e) {
            // Any failure is logged and swallowed, so the map may hold only the categories put
            // before it.
            AppLog.logException(e);
        }
    }

    public List getCategoriesSortedByOrder() {
        List categories = new ArrayList(categoryMap.values());
        // Sorts by ordered, largest first: for 5 and 3 the difference is 2, so -1 puts 5 ahead.
        // Equal values, including two zeros, return 0 and keep map order.
        Collections.sort(categories, new Comparator() {
            public int compareByOrder(CategoryEntity a, CategoryEntity b) {
                long difference = a.getOrdered() - b.getOrdered();
                return 0 == difference ? 0 : (difference > 0 ? -1 : 1);
            }

            @Override
            public int compare(Object o, Object o1) {
                return compareByOrder((CategoryEntity) o, (CategoryEntity) o1);
            }
        });
        return categories;
    }

    /**
     * 获取排序后的非Tags类别
     *
     * @return 非Tags类别
     */
    public List getOrderedNonTagCategories() {
        List categories = new ArrayList(categoryMap.values());
        // Type 1 marks the tags category, which is dropped from this list.
        for (Iterator iterator = categories.iterator(); iterator.hasNext(); ) {
            CategoryEntity category = (CategoryEntity) iterator.next();
            if (1 == category.getType()) {
                iterator.remove();
            }
        }
        Collections.sort(categories, new Comparator() {
            public int compareByOrder(CategoryEntity a, CategoryEntity b) {
                // Unlike getCategoriesSortedByOrder, a zero ordered is replaced by the id, and the
                // change stays on the cached entity. Since created ids are creation times,
                // categories without an order then sort newest first.
                if (0 == a.getOrdered()) {
                    a.setOrdered(a.getId());
                }
                if (0 == b.getOrdered()) {
                    b.setOrdered(b.getId());
                }
                long difference = a.getOrdered() - b.getOrdered();
                return 0 == difference ? 0 : (difference > 0 ? -1 : 1);
            }

            @Override
            public int compare(Object o, Object o1) {
                return compareByOrder((CategoryEntity) o, (CategoryEntity) o1);
            }
        });
        return categories;
    }

    /**
     * 移动文件夹到其他类别
     *
     * @param folder     文件夹
     * @param categoryId 类别ID
     */
    public void moveFolderToCategory(FolderEntity folder, long categoryId) {
        // 修改类别ID
        folder.setCategoryId(categoryId);
        // updateFolder also stamps the notes it finds through listInFolder.
        FolderManager.getInstance().updateFolder(folder);

        // 修改笔记修改时间，重置标识，标识设备ID
        List notes = store.listNotesInFolderUnfiltered(folder);
        // The notes from the unfiltered query each get an empty entity tag, a modification date
        // one millisecond later (1000 becomes 1001) and this device's id, and are then saved in
        // one batch.
        for (Iterator iterator = notes.iterator(); iterator.hasNext(); ) {
            NoteEntity note = (NoteEntity) iterator.next();
            note.setEntityTag("");
            note.setModificationDate(note.getModificationDate() + 1L);
            note.setDevice(DeviceUtils.getDeviceId());
        }
        GreenDaoManager.updateNoteEntities(notes);
    }

    public void reset() {
        // Clearing first makes the reload drop categories no longer in storage.
        categoryMap.clear();
        loadCategories();
    }

}
