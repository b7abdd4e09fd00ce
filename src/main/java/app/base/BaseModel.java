/*
 * Serializable base for models. It provides JSON output through JsonUtils, null-tolerant id
 * comparisons for note, category and folder entities, and a repeatable UUID string derived from a
 * numeric id.
 */
package app.base;

import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import app.util2.EmptyUtils;
import app.json.JsonUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.UUID;

public abstract class BaseModel implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final int TYPOGRAPHY_IMAGE_FIXED = 0;
  public static final int TYPOGRAPHY_IMAGE_MIXED = 1;

  public static final int TYPE_FOLDER = 0;
  public static final int TYPE_TAG = 1;

  /**
   * DEFAULT_FOLDER_ID and TAGS_ID share Long.MAX_VALUE, so the id alone cannot tell them apart.
   */
  public static final long DEFAULT_FOLDER_ID = Long.MAX_VALUE;
  public static final long DEFAULT_CATEGORY_ID = 0L;
  public static final long TAGS_ID = Long.MAX_VALUE;

  public String toJson() {
    return JsonUtils.toJson(this);
  }

  /**
   * Each equals overload returns false when either argument is null and otherwise compares unboxed
   * ids, so a null id inside a non-null entity throws NullPointerException.
   */
  public static boolean equals(NoteEntity o1, NoteEntity o2){
    if (!EmptyUtils.isNull(o1) && !EmptyUtils.isNull(o2)) {
      return o1.getId().longValue() == o2.getId().longValue();
    }
    return false;
  }

  public static boolean equals(NoteEntity o1, Long id){
    if (!EmptyUtils.isNull(o1) && !EmptyUtils.isNull(id)) {
      return o1.getId().longValue() == id.longValue();
    }
    return false;
  }

  public static boolean equals(CategoryEntity o1, CategoryEntity o2){
    if (!EmptyUtils.isNull(o1) && !EmptyUtils.isNull(o2)) {
      return o1.getId().longValue() == o2.getId().longValue();
    }
    return false;
  }

  public static boolean equals(CategoryEntity o1, Long id){
    if (!EmptyUtils.isNull(o1) && !EmptyUtils.isNull(id)) {
      return o1.getId().longValue() == id.longValue();
    }
    return false;
  }


  public static boolean equals(FolderEntity o1, FolderEntity o2){
    if (!EmptyUtils.isNull(o1) && !EmptyUtils.isNull(o2)) {
      return o1.getId().longValue() == o2.getId().longValue();
    }
    return false;
  }

  /**
   * The same id always yields the same string, because the id's eight big-endian bytes feed a
   * name-based (MD5) UUID. A null id fails on unboxing and falls back to a random UUID that
   * differs on every call.
   */
  public static String generateIdentifier(Long id) {
    try {
      UUID uuid = UUID.nameUUIDFromBytes(ByteBuffer.allocate(Long.BYTES).putLong(id).array());
      return uuid.toString();
    } catch (Exception e) {
      return UUID.randomUUID().toString();
    }
  }

}
