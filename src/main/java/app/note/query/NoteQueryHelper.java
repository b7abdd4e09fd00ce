/*
 * Runs greenDAO queries for notes, folders, categories, drives, templates and relations through
 * GreenDaoManager.queryBuilderFor. Note queries combine the prebuilt flag conditions with a folder
 * condition: none for a null folder, the folder id for a type 0 folder, and otherwise a tag match
 * on the folder name. Most of them then hand the builder to listSorted, which orders it by the
 * instance's current sort field and sort order. Those two settings are shared state, so
 * setSortOrder and setSortField change every later listing, and also which date column
 * listBetweenDates filters on. Most methods catch exceptions, log them and return the immutable
 * Collections.EMPTY_LIST; countAll and countInDateRange have no catch and let errors propagate.
 */
package app.note.query;

import android.text.TextUtils;

import app.log.AppLog;
import app.ui.SortField;
import app.ui.SortOrder;
import app.util2.EmptyUtils;

import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.DriveEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.entity.RelationEntity;
import com.telvira.android.entity.TemplateEntity;
import com.telvira.greendao.CategoryEntityDao;
import com.telvira.greendao.DriveEntityDao;
import com.telvira.greendao.FolderEntityDao;
import com.telvira.greendao.NoteEntityDao;
import com.telvira.greendao.TemplateEntityDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class NoteQueryHelper
{
	/**
	 * Page length for the paged listings: page n starts at offset n*30, so page 0 covers rows 1 to
	 * 30 and page 2 covers rows 61 to 90.
	 */
	private static final int PAGE_SIZE = 30;

	/**
	 * Chooses the ORDER BY column in listSorted and the date column in listBetweenDates; it starts
	 * as CREATION with a descending order.
	 */
	private SortField sortField;
	private SortOrder sortOrder;
	/**
	 * The flag conditions are built once and reused by every query; a normal listing pairs
	 * activeFilter (Deleted false) with untrashedFilter (Trashed false).
	 */
	private WhereCondition deletedFilter;
	private WhereCondition activeFilter;
	private WhereCondition trashedFilter;
	private WhereCondition untrashedFilter;
	private WhereCondition pinnedFilter;
	private WhereCondition starredFilter;
	private WhereCondition unpinnedFilter;

	public NoteQueryHelper()
	{
		sortField = SortField.CREATION;
		sortOrder = SortOrder.DESCENDING;
		deletedFilter = NoteEntityDao.Properties.Deleted.eq(true);
		activeFilter = NoteEntityDao.Properties.Deleted.eq(false);
		trashedFilter = NoteEntityDao.Properties.Trashed.eq(true);
		untrashedFilter = NoteEntityDao.Properties.Trashed.eq(false);
		pinnedFilter = NoteEntityDao.Properties.Pinned.eq(true);
		starredFilter = NoteEntityDao.Properties.Starred.eq(true);
		unpinnedFilter = NoteEntityDao.Properties.Pinned.eq(false);
	}

	/**
	 * Sets the caller's calendar to midnight in place, so the object passed in is changed. It then
	 * queries from that midnight to the next, so any time on a day becomes 00:00 of that day
	 * through 00:00 of the following day.
	 */
	public List listForDay(FolderEntity folder, Calendar cal)
	{
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// A separate Calendar holds the end, because adding a day to cal itself would also move
		// the start.
		Calendar endDate = Calendar.getInstance();
		endDate.setTimeInMillis(cal.getTimeInMillis());
		endDate.add(Calendar.DATE, 1);
		return listBetweenDates(folder, cal, endDate);
	}

	public List listBetweenDates(FolderEntity folder, Calendar startDate, Calendar nextDay)
	{
		try 
		{
			Date dateTo = startDate.getTime();
			Date dateDestination = nextDay.getTime();
			WhereCondition filterdate = null;
			// The date column follows the sort field: creation sorting filters on creation time,
			// and any other field filters on modification time.
			if (SortField.CREATION == sortField) 
			{
				// between maps to SQL BETWEEN, which includes both ends; the bounds are epoch
				// milliseconds.
				filterdate = NoteEntityDao.Properties.CreationDate.between(dateTo.getTime(), dateDestination.getTime());
			} 
			else 
			{
				filterdate = NoteEntityDao.Properties.ModificationDate.between(dateTo.getTime(), dateDestination.getTime());
			}
			QueryBuilder builder = null;
			// A null folder means all notes. A type 0 folder holds notes by FolderId, and any
			// other type selects notes whose tag string contains the folder name followed by ";".
			if (EmptyUtils.isNull(folder)) 
			{
				builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, filterdate);
			} 
			else 
			{
				if (folder.getType() == 0) 
				{
					builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, NoteEntityDao.Properties.FolderId.eq(folder.getId()), filterdate);
				} 
				else 
				{
					// StringUtils.join here concatenates with no separator, so folder name "work"
					// gives "%work;%", which matches a note tagged "home;work;".
					WhereCondition tagFilter = NoteEntityDao.Properties.Tags.like(StringUtils.join("%", folder.getName(), ";", "%"));
					builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, tagFilter, filterdate);
				}
			}
			return listSorted(builder);
		} 
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		// Failures are logged and return the shared immutable empty list, so callers must not add
		// to the result.
		return Collections.EMPTY_LIST;
	}

	public List listAllForDay(Calendar cal)
	{
		return listForDay(null,cal);
	}

	public List listByIdentifier(String str)
	{
		try 
		{
			// Neither sorted nor filtered on the deleted or trashed flags, so deleted and trashed
			// notes can be returned too.
			return GreenDaoManager.queryBuilderFor(NoteEntity.class).where(NoteEntityDao.Properties.Identifier.eq(str)).list();
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listById(long noteId)
	{
		try 
		{
			// Like listByIdentifier, this ignores the deleted and trashed flags and skips
			// listSorted.
			return GreenDaoManager.queryBuilderFor(NoteEntity.class).where(NoteEntityDao.Properties.Id.eq(noteId)).list();
		} 
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List searchContent(CharSequence query)
	{
		// A query that is empty or only whitespace after trimming returns the empty list without
		// touching the database.
		String str = String.valueOf(query).trim();
		if (!TextUtils.isEmpty(str))
		{
			try 
			{
				// The query sits between % wildcards, so it matches anywhere in the text or images
				// column; any % or _ inside the query also acts as a LIKE wildcard.
				WhereCondition textFilter = NoteEntityDao.Properties.Text.like(StringUtils.join("%", str, "%"));
				WhereCondition imageFilter = NoteEntityDao.Properties.Images.like(StringUtils.join("%", str, "%"));
				// The where and whereOr conditions are ANDed: a note must be active and untrashed,
				// and must also match in either text or images.
				QueryBuilder queryBuilder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter).whereOr(textFilter, imageFilter);
				return listSorted(queryBuilder);
			} 
			catch (Exception e) 
			{
				AppLog.logException(e);
			}
		}
		return Collections.EMPTY_LIST;
	}

	public void setSortOrder(SortOrder sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	/**
	 * Only stores the field; it takes effect on the next listSorted or listBetweenDates call.
	 */
	public void setSortType(SortField sortType)
	{
		this.sortField = sortType;
	}

	public void setSortField(SortField sortField)
	{
		setSortType(sortField);
	}

	/** One page of a folder's unpinned notes; queryPinnedNotes gives the pinned ones. */
	public List queryNotes(FolderEntity folder, int page)
	{
		return listUnpinnedPage(folder, page);
	}

	public List queryPinnedNotes(FolderEntity folder)
	{
		return listPinnedInFolder(folder);
	}

	public List queryAll()
	{
		return listNotes();
	}

	public List queryStarred()
	{
		return listStarred();
	}

	/**
	 * Goes through listForDay, so the caller's calendar is left set to midnight.
	 */
	public List queryByDate(Calendar cal)
	{
		return listAllForDay(cal);
	}

	public List search(CharSequence query)
	{
		return searchContent(query);
	}

	/** The active notes kept in the folders of one category. */
	public List queryByCategory(int categoryId)
	{
		// Collects the ids of folders whose Category column equals categoryId; the CategoryEntity
		// only carries that id into listFoldersInCategory.
		List<Long> folderIds = new ArrayList<>();
		for (Object folder : listFoldersInCategory(new CategoryEntity((long) categoryId)))
		{
			folderIds.add(((FolderEntity) folder).getId());
		}
		try
		{
			// Only the FolderId column is checked here, not the tag match used elsewhere for
			// folders whose type is not 0.
			return listSorted(GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, NoteEntityDao.Properties.FolderId.in(folderIds)));
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listSorted(QueryBuilder queryBuilder)
	{
		// Text is the fallback column: any sort field other than CREATION and MODIFICATION sorts
		// by note text, with locale-aware string ordering.
		Property property = NoteEntityDao.Properties.Text;
		if (SortField.CREATION == sortField) 
		{
			property = NoteEntityDao.Properties.CreationDate;
		}
		else if (SortField.MODIFICATION == sortField)
		{
			property = NoteEntityDao.Properties.ModificationDate;
		} 
		else 
		{
			// Asks greenDAO for a localized collation on string ordering, so text sorts by the
			// device locale.
			queryBuilder.preferLocalizedStringOrder();
		}
		QueryBuilder orderedQuery;
		// Any order other than ASCENDING, including null, sorts descending.
		if (SortOrder.ASCENDING == sortOrder)
		{
			orderedQuery = queryBuilder.orderAsc(property);
		}
		else 
		{
			orderedQuery = queryBuilder.orderDesc(property);
		}
		// The ordering is added after any offset and limit the caller set, but the generated SQL
		// puts ORDER BY before LIMIT and OFFSET, so each page is a slice of the sorted rows.
		return orderedQuery.list();
	}

	/**
	 * Has no try block, so a database error reaches the caller, unlike countInFolder.
	 */
	public long countAll()
	{
		return GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter).buildCount().count();
	}

	/**
	 * Uses the same folder rules as listInFolder; on an error it logs and returns 0.
	 */
	public long countInFolder(FolderEntity folder)
	{
		try 
		{
			if (EmptyUtils.isNull(folder)) 
			{
				return GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter).buildCount().count();
			} 
			else
			{
				if (folder.getType() == 0)
				{
					return GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, NoteEntityDao.Properties.FolderId.eq(folder.getId())).buildCount().count();
				}
				WhereCondition tagFilter = NoteEntityDao.Properties.Tags.like(StringUtils.join("%", folder.getName(), ";", "%"));
				return GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, tagFilter).buildCount().count();
			}
		} 
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return 0L;
	}

	/**
	 * Always counts by creation date, whatever the sort field. The range runs from midnight of the
	 * start day to midnight after the end day.
	 */
	public long countInDateRange(FolderEntity folder, long startDate, long endDate)
	{
		// If either bound is 0, the date filter is dropped and the count covers every active,
		// untrashed note for the folder.
		if ((startDate != 0L) && (endDate != 0L))
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(startDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Date dateTo = cal.getTime();
			cal.setTimeInMillis(endDate);
			// Setting HOUR_OF_DAY to 24 on a lenient Calendar rolls over to 00:00 of the next day,
			// so the whole end day is counted.
			cal.set(Calendar.HOUR_OF_DAY, 24);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Date dateDestination = cal.getTime();
			WhereCondition dateFilter = NoteEntityDao.Properties.CreationDate.between(dateTo.getTime(), dateDestination.getTime());
			if (EmptyUtils.isNull(folder)) 
			{
				return GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, dateFilter).buildCount().count();
			}
			if (folder.getType() == 0) 
			{
				return GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, NoteEntityDao.Properties.FolderId.eq(folder.getId()), dateFilter).buildCount().count();
			}
			// This tag pattern has ";" after the name, like the other tag filters in this class,
			// so the count matches what the lists show.
			WhereCondition tagFilter = NoteEntityDao.Properties.Tags.like(StringUtils.join("%", folder.getName(), ";", "%"));
			return GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, tagFilter, dateFilter).buildCount().count();
		}
		if (EmptyUtils.isNull(folder)) 
		{
			return GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter).buildCount().count();
		}
		if (folder.getType() == 0) 
		{
			return GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, NoteEntityDao.Properties.FolderId.eq(folder.getId())).buildCount().count();
		}
		WhereCondition tagFilter = NoteEntityDao.Properties.Tags.like(StringUtils.join("%", folder.getName(), ";", "%"));
		return GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, tagFilter).buildCount().count();
	}

	/**
	 * Categories, folders, templates and drives bypass listSorted and ignore the sort settings;
	 * each is ordered by its own column, descending.
	 */
	public List listCategories()
	{
		try 
		{
			return GreenDaoManager.queryBuilderFor(CategoryEntity.class).orderDesc(CategoryEntityDao.Properties.Ordered).list();
		} 
		catch (Exception e) 
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listPage(int page)
	{
		try 
		{
			// Page 1 gives offset 30 and limit 30; unlike listUnpinnedPage, pinned notes are
			// included.
			return listSorted(GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter).offset(page*PAGE_SIZE).limit(PAGE_SIZE));
		} 
		catch (Exception e) 
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Unpaged; a null folder gives every active, untrashed note.
	 */
	public List listInFolder(FolderEntity folder)
	{
		try
		{
			QueryBuilder builder;
			if (EmptyUtils.isNull(folder)) 
			{
				builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter);
			}
			else 
			{
				if (folder.getType() == 0) 
				{
					builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, NoteEntityDao.Properties.FolderId.eq(folder.getId()));
				}
				else 
				{
					WhereCondition tagFilter = NoteEntityDao.Properties.Tags.like(StringUtils.join("%", folder.getName(), ";", "%"));
					builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, tagFilter);
				}
			}
			return listSorted(builder);
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Filters on creation date regardless of the sort field. The end is the next midnight, and the
	 * start is that minus days, so days = 7 covers today plus the six days before it, and days = 0
	 * gives a zero-width range.
	 */
	public List listLastDays(int days)
	{
		try 
		{
			Calendar nextDay = Calendar.getInstance();
			nextDay.setTimeInMillis(System.currentTimeMillis());
			nextDay.set(Calendar.HOUR_OF_DAY, 0);
			nextDay.set(Calendar.MINUTE, 0);
			nextDay.set(Calendar.SECOND, 0);
			nextDay.set(Calendar.MILLISECOND, 0);
			nextDay.add(Calendar.DATE, 1);
			Date dateDestination = nextDay.getTime();
			// Stepping back from tomorrow's midnight, rather than from today's, is what keeps
			// today inside the window.
			nextDay.add(Calendar.DATE, -days);
			Date dateTo = nextDay.getTime();
			WhereCondition filterdate = NoteEntityDao.Properties.CreationDate.between(dateTo.getTime(), dateDestination.getTime());
			return listSorted(GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, filterdate));
		} 
		catch (Exception e) 
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listToday()
	{
		try 
		{
			Calendar nextDay = Calendar.getInstance();
			nextDay.setTimeInMillis(System.currentTimeMillis());
			nextDay.set(Calendar.HOUR_OF_DAY, 0);
			nextDay.set(Calendar.MINUTE, 0);
			nextDay.set(Calendar.SECOND, 0);
			nextDay.set(Calendar.MILLISECOND, 0);
			// The window runs from this midnight to the next one, by creation date.
			Date dateTo = nextDay.getTime();
			nextDay.add(Calendar.DATE, 1);
			Date dateDestination = nextDay.getTime();
			WhereCondition filterdate = NoteEntityDao.Properties.CreationDate.between(dateTo.getTime(), dateDestination.getTime());
			return listSorted(GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, filterdate));
		} 
		catch (Exception e) 
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listYesterday()
	{
		try 
		{
			Calendar nextDay = Calendar.getInstance();
			nextDay.setTimeInMillis(System.currentTimeMillis());
			nextDay.set(Calendar.HOUR_OF_DAY, 0);
			nextDay.set(Calendar.MINUTE, 0);
			nextDay.set(Calendar.SECOND, 0);
			nextDay.set(Calendar.MILLISECOND, 0);
			// The end is read first, at today's midnight, and then the calendar steps back one day
			// for the start.
			Date dateDestination = nextDay.getTime();
			nextDay.add(Calendar.DATE, -1);
			Date dateTo = nextDay.getTime();
			WhereCondition filterdate = NoteEntityDao.Properties.CreationDate.between(dateTo.getTime(), dateDestination.getTime());
			return listSorted(GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, filterdate));
		}
		catch (Exception e) 
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Returns every matching pinned note at once, with no offset or limit.
	 */
	public List listPinnedInFolder(FolderEntity folder)
	{
		try
		{
			QueryBuilder builder;
			if (EmptyUtils.isNull(folder))
			{
				builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, pinnedFilter);
			}
			else
			{
				if (folder.getType() == 0) 
				{
					builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, pinnedFilter, NoteEntityDao.Properties.FolderId.eq(folder.getId()));
				}
				else
				{
					WhereCondition tagFilter = NoteEntityDao.Properties.Tags.like(StringUtils.join("%", folder.getName(), ";", "%"));
					builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter,untrashedFilter, pinnedFilter, tagFilter);
				}
			}
			return listSorted(builder);
		}
		catch (Exception e) 
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public SortOrder getSortOrder()
	{
		return sortOrder;
	}

	public SortField getSortField() 
	{
		return sortField;
	}

	/**
	 * Pinned rows are excluded before OFFSET applies, so the page offset counts unpinned notes
	 * only.
	 */
	public List listUnpinnedPage(FolderEntity folder,int page)
	{
		try 
		{
			QueryBuilder builder;
			if (EmptyUtils.isNull(folder)) 
			{
				builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, unpinnedFilter).offset(page*PAGE_SIZE).limit(PAGE_SIZE);
			}
			else if (folder.getType() == 0)
			{
				builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, unpinnedFilter, NoteEntityDao.Properties.FolderId.eq(folder.getId())).offset(page*PAGE_SIZE).limit(PAGE_SIZE);
			}
			else
			{
				WhereCondition tagFilter = NoteEntityDao.Properties.Tags.like(StringUtils.join("%", folder.getName(), ";", "%"));
				builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, unpinnedFilter, tagFilter).offset(page*PAGE_SIZE).limit(PAGE_SIZE);
			}
			return listSorted(builder);
		} 
		catch (Exception e) 
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listWithImages()
	{
		try
		{
			// notEq("") also leaves out rows whose Images is NULL, because a SQL comparison with
			// NULL is never true.
			return listSorted(GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, NoteEntityDao.Properties.Images.notEq("")));
		} 
		catch (Exception e) 
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Combines the folder rules, the non-empty Images condition and paging; page 0 returns the
	 * first 30 matches in sort order.
	 */
	public List listWithImagesPage(FolderEntity folder,int page)
	{
		try
		{
			QueryBuilder builder;
			if (EmptyUtils.isNull(folder))
			{
				builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, 
					NoteEntityDao.Properties.Images.notEq("")).offset(page*PAGE_SIZE).limit(PAGE_SIZE);
			}
			else if (folder.getType() == 0)
			{
				builder = GreenDaoManager.queryBuilderFor(NoteEntity.class)
				.where(activeFilter, untrashedFilter, NoteEntityDao.Properties.FolderId.eq(folder.getId()), NoteEntityDao.Properties.Images.notEq("")).offset(page*PAGE_SIZE).limit(PAGE_SIZE);
			}
			else
			{
				WhereCondition tagFilter = NoteEntityDao.Properties.Tags.like(StringUtils.join("%", folder.getName(), ";", "%"));
				builder = GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, tagFilter, NoteEntityDao.Properties.Images.notEq("")).offset(page*PAGE_SIZE).limit(PAGE_SIZE);
			}
			return listSorted(builder);
		} 
		catch (Exception e) 
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Only Deleted is checked, so deleted notes appear whether or not they are trashed, still
	 * ordered by the sort settings.
	 */
	public List listDeleted()
	{
		try
		{
			return listSorted(GreenDaoManager.queryBuilderFor(NoteEntity.class).where(deletedFilter));
		}
		catch (Exception e) 
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listDrives()
	{
		try
		{
			return GreenDaoManager.queryBuilderFor(DriveEntity.class).orderDesc(DriveEntityDao.Properties.CreationDate).list();
		} 
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listFolders()
	{
		try
		{
			// Returns only Type 0 folders, the kind that note queries match by FolderId;
			// listSpecialFolders returns Type 1.
			return GreenDaoManager.queryBuilderFor(FolderEntity.class).where(FolderEntityDao.Properties.Type.eq(0)).orderDesc(FolderEntityDao.Properties.Ordered).list();
		} 
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listFoldersInCategory(CategoryEntity category)
	{
		try
		{
			// A null category throws inside the try, so the result is the empty list.
			return GreenDaoManager.queryBuilderFor(FolderEntity.class).where(FolderEntityDao.Properties.Category.eq(category.getId())).orderDesc(FolderEntityDao.Properties.Ordered).list();
		} 
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listNotes()
	{
		try
		{
			return listSorted(GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter));
		}
		catch (Exception e) 
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listNotesInFolderUnfiltered(FolderEntity folder)
	{
		try
		{
			// There is no null check here: a null folder throws and gives the empty list, whereas
			// listInFolder would return all notes.
			if (folder.getType() == 0) 
			{
				return listSorted(GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, NoteEntityDao.Properties.FolderId.eq(folder.getId())));
			}
			WhereCondition tagFilter = NoteEntityDao.Properties.Tags.like(StringUtils.join("%", folder.getName(), ";", "%"));
			return listSorted(GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, tagFilter));
		} 
		catch (Exception e)
		{ 
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listRelations()
	{
		try
		{
			// A plain list with no condition and no order, so rows come back in whatever order the
			// database returns them.
			return GreenDaoManager.queryBuilderFor(RelationEntity.class).list();
		} 
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listStarred()
	{
		try
		{
			// Starred notes are still limited to active, untrashed ones and follow the sort
			// settings.
			return listSorted(GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter, untrashedFilter, starredFilter));
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listSpecialFolders()
	{
		try
		{
			return GreenDaoManager.queryBuilderFor(FolderEntity.class).where(FolderEntityDao.Properties.Type.eq(1)).orderDesc(FolderEntityDao.Properties.Ordered).list();
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listTemplates()
	{
		try
		{
			return GreenDaoManager.queryBuilderFor(TemplateEntity.class).orderDesc(TemplateEntityDao.Properties.Ordered).list();
		} 
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}

	public List listTrashed()
	{
		try
		{
			// Trashed notes must still have Deleted false; notes with Deleted true appear only in
			// listDeleted.
			return listSorted(GreenDaoManager.queryBuilderFor(NoteEntity.class).where(activeFilter,trashedFilter));
		} 
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return Collections.EMPTY_LIST;
	}
}
