/*
 * Base for the stored entities, supplying the shared type and id constants, the default category
 * colour, a repeatable text identifier derived from a numeric id, and JSON output of the object.
 */
package com.telvira.android.entity;

import android.graphics.Color;

import app.base.BaseModel;
import app.json.JsonUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.UUID;

public class Entity extends BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final int TYPE_FOLDER = 0;
	public static final int TYPE_TAG = 1;
	public static final int TYPOGRAPHY_IMAGE_FIXED = 0;
	public static final int TYPOGRAPHY_IMAGE_MIXED = 1;

	/**
	 * Special ids lie at the ends of the long range: DEFAULT_FOLDER_ID and TAG_CATEGORY_ID share
	 * Long.MAX_VALUE, TRASH_FOLDER is one below it, and ALL_ID equals DEFAULT_CATEGORY_ID, 0.
	 */
	public static final long DEFAULT_CATEGORY_ID = 0L;
	public static final long TAG_CATEGORY_ID = Long.MAX_VALUE;
	public static final long DEFAULT_FOLDER_ID = Long.MAX_VALUE;
	public static final long TRASH_FOLDER = DEFAULT_FOLDER_ID - 1;
	public static final long ALL_ID = DEFAULT_CATEGORY_ID;

	public static final int DEFAULT_CATEGORY_COLOR = Color.parseColor("#52BB93");

	/**
	 * The id's eight big-endian bytes are hashed into a name-based UUID, so one id always gives
	 * one identifier; a null id fails on unboxing and the catch returns a random UUID, different
	 * on every call.
	 */
	public static String generateIdentifier(Long id) {
        try {
            UUID uuid = UUID.nameUUIDFromBytes(ByteBuffer.allocate(8).putLong(id).array());
			return uuid.toString();
        } catch (Exception e) {
            UUID uuid = UUID.randomUUID();
            return uuid.toString();
        }
    }

	public String toJson() {
		return JsonUtils.toJson(this);
	}

}
