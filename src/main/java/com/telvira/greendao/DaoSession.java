/*
 * Holds one DAO per entity table for a single unit of work. The constructor copies each DaoConfig
 * from the map that DaoMaster built and gives the copy its own identity scope of the requested
 * type. It then builds the DAO on that copy and registers the DAO under its entity class, and the
 * getters just return those DAOs. Because the configs are cloned, two sessions from the same
 * DaoMaster keep separate entity caches.
 */
package com.telvira.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.telvira.android.entity.NoteEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.DriveEntity;
import com.telvira.android.entity.TemplateEntity;
import com.telvira.android.entity.RelationEntity;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig noteEntityDaoConfig;
    private final DaoConfig folderEntityDaoConfig;
    private final DaoConfig categoryEntityDaoConfig;
    private final DaoConfig driveEntityDaoConfig;
    private final DaoConfig templateEntityDaoConfig;
    private final DaoConfig relationEntityDaoConfig;

    private final NoteEntityDao noteEntityDao;
    private final FolderEntityDao folderEntityDao;
    private final CategoryEntityDao categoryEntityDao;
    private final DriveEntityDao driveEntityDao;
    private final TemplateEntityDao templateEntityDao;
    private final RelationEntityDao relationEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // clone comes before initIdentityScope so the scope lands on this session's copy and not
        // on the shared map entry. If a class is missing from the map, get returns null and clone
        // throws.
        noteEntityDaoConfig = daoConfigMap.get(NoteEntityDao.class).clone();
        noteEntityDaoConfig.initIdentityScope(type);

        folderEntityDaoConfig = daoConfigMap.get(FolderEntityDao.class).clone();
        folderEntityDaoConfig.initIdentityScope(type);

        categoryEntityDaoConfig = daoConfigMap.get(CategoryEntityDao.class).clone();
        categoryEntityDaoConfig.initIdentityScope(type);

        driveEntityDaoConfig = daoConfigMap.get(DriveEntityDao.class).clone();
        driveEntityDaoConfig.initIdentityScope(type);

        templateEntityDaoConfig = daoConfigMap.get(TemplateEntityDao.class).clone();
        templateEntityDaoConfig.initIdentityScope(type);

        relationEntityDaoConfig = daoConfigMap.get(RelationEntityDao.class).clone();
        relationEntityDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config is scoped, since each DAO keeps the config it is
        // given. Passing this lets each DAO reach the session.
        noteEntityDao = new NoteEntityDao(noteEntityDaoConfig, this);
        folderEntityDao = new FolderEntityDao(folderEntityDaoConfig, this);
        categoryEntityDao = new CategoryEntityDao(categoryEntityDaoConfig, this);
        driveEntityDao = new DriveEntityDao(driveEntityDaoConfig, this);
        templateEntityDao = new TemplateEntityDao(templateEntityDaoConfig, this);
        relationEntityDao = new RelationEntityDao(relationEntityDaoConfig, this);

        // Keying by entity class lets the base session's generic methods, such as insert(entity),
        // find the right DAO from the object's class.
        registerDao(NoteEntity.class, noteEntityDao);
        registerDao(FolderEntity.class, folderEntityDao);
        registerDao(CategoryEntity.class, categoryEntityDao);
        registerDao(DriveEntity.class, driveEntityDao);
        registerDao(TemplateEntity.class, templateEntityDao);
        registerDao(RelationEntity.class, relationEntityDao);
    }


    public NoteEntityDao getNoteEntityDao() {
        return noteEntityDao;
    }

    public FolderEntityDao getFolderEntityDao() {
        return folderEntityDao;
    }

    public CategoryEntityDao getCategoryEntityDao() {
        return categoryEntityDao;
    }

    public DriveEntityDao getDriveEntityDao() {
        return driveEntityDao;
    }

    public TemplateEntityDao getTemplateEntityDao() {
        return templateEntityDao;
    }

    public RelationEntityDao getRelationEntityDao() {
        return relationEntityDao;
    }

}
