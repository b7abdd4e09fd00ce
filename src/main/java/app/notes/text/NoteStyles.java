/*
 * Converts between a note's stored form, plain text plus a byte array of marshalled span records,
 * and an editable Spanned. saveStyles writes the records into a Parcel through
 * SpanParcelHelper.writeSpans and keeps its marshalled bytes. loadEditable unmarshalls those
 * bytes, wraps them in the header and terminator SpanParcelHelper.CREATOR expects, and rebuilds
 * the spans on the text. Both paths log failures through AppLog instead of throwing.
 */
package app.notes.text;

import android.os.Parcel;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;

import com.telvira.android.entity.NoteEntity;

import app.editable.EditableFactory;
import app.log.AppLog;
import app.util2.EmptyUtils;

public abstract class NoteStyles {

    public static Editable loadEditable(NoteEntity noteEntity) {
        return parseEditable(noteEntity);
    }

    /**
     * Rebuilds the parcel layout that SpanParcelHelper.CREATOR reads: a flag int, the text, the
     * span records, then a 0 terminator. Stored styles hold only the records, so the header and
     * terminator are added here. Empty text yields an empty editable and ignores any styles. Any
     * failure yields the plain text without its styles.
     */
    private static Editable parseEditable(NoteEntity noteEntity) {
        // Every return path hands back this builder from EditableFactory, including the empty and
        // the fallback cases.
        SpannableStringBuilder stringBuilder = EditableFactory.getInstance().newEditable();
        Parcel spanParcel = Parcel.obtain();
        Parcel noteParcel = Parcel.obtain();
        try {
            String text = noteEntity.getText();
            if (TextUtils.isEmpty(text)) {
                return stringBuilder;
            }
            byte[] spans = noteEntity.getStyles();
            // Flag 1 makes CREATOR return the text alone without reading any span records.
            if (EmptyUtils.isNull(spans)) {
                noteParcel.writeInt(1);
                noteParcel.writeString(text);
            } else {
                spanParcel.unmarshall(spans, 0, spans.length);
                noteParcel.writeInt(0);
                noteParcel.writeString(text);
                // appendFrom copies the unmarshalled records after the flag and text, keeping
                // their stored order.
                noteParcel.appendFrom(spanParcel, 0, spanParcel.dataSize());
                noteParcel.writeInt(0);
            }
            // Reading must start at offset 0, where the flag int was written.
            noteParcel.setDataPosition(0);
            CharSequence charSequence = (CharSequence) SpanParcelHelper.CREATOR.createFromParcel(noteParcel);
            stringBuilder.append(charSequence);
        } catch (Exception e) {
            AppLog.logException(e);
            // clear drops anything appended before the failure, so the fallback holds only the raw
            // text.
            stringBuilder.clear();
            stringBuilder.append(noteEntity.getText());
        } finally {
            recycleParcels(spanParcel, noteParcel);
        }
        return stringBuilder;
    }

    /**
     * Each parcel is recycled in its own try, so a failure on one still lets the rest be recycled;
     * a recycled parcel must not be used again.
     */
    private static void recycleParcels(Parcel... parcels) {
        for (Parcel parcel : parcels) {
            try {
                parcel.recycle();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Resets every character or paragraph style span to SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at
     * a span's edge is not pulled into it; other span types keep their flags. The test is exact
     * equality, so SPAN_INCLUSIVE_INCLUSIVE (18) becomes 33, and a value with extra bits such as a
     * priority is rewritten and loses them.
     */
    public static void fixSpanFlags(Spannable spannable) {
        int length = spannable.length();
        Object[] objects = spannable.getSpans(0, length, Object.class);
        for (Object span : objects) {
            if (span instanceof CharacterStyle || span instanceof ParagraphStyle) {
                int flags = spannable.getSpanFlags(span);
                if (Spanned.SPAN_EXCLUSIVE_EXCLUSIVE != flags) {
                    try {
                        int start = spannable.getSpanStart(span);
                        int end = spannable.getSpanEnd(span);
                        // The span is removed and re-added at the start and end read just before,
                        // so only its flags change.
                        spannable.removeSpan(span);
                        spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        }
    }

    public static NoteEntity saveStyles(NoteEntity noteEntity, Spanned spanned) {
        return NoteStyles.encodeStyles(noteEntity, spanned);
    }

    /**
     * Marshals the records of non-empty text into bytes stored on the entity, passing 1 as each
     * span's writeToParcel flags; if this fails, the exception is logged and the entity keeps its
     * previous styles.
     */
    private static NoteEntity encodeStyles(NoteEntity noteEntity, Spanned spanned) {
        if (!TextUtils.isEmpty(spanned)) {
            Parcel parcel = Parcel.obtain();
            try {
                SpanParcelHelper.writeSpans(spanned, parcel, 1);
                byte[] bytes = parcel.marshall();
                noteEntity.setStyles(bytes);
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                recycleParcels(parcel);
            }
        }
        return noteEntity;
    }
}
