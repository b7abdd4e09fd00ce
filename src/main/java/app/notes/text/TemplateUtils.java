/*
 * Converts note templates between their stored form (plain text plus a marshalled Parcel byte
 * array of spans) and an Editable, and saves them through GreenDaoManager. updateTemplate writes
 * spans with SpanParcelHelper.writeSpans. toEditable rebuilds a parcel that
 * SpanParcelHelper.CREATOR reads back into styled text.
 */
package app.notes.text;

import android.os.Parcel;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import app.log.AppLog;
import app.note.query.GreenDaoManager;
import app.util.FileNameUtils;
import app.util2.EmptyUtils;

import com.telvira.android.entity.TemplateEntity;

import app.editable.EditableFactory;

public abstract class TemplateUtils {

    /**
     * Copies name, text, description and styles; the id is left unset on the new entity.
     */
    public static TemplateEntity copyTemplate(TemplateEntity old) {
        TemplateEntity newOne = new TemplateEntity();
        newOne.setName(old.getName());
        newOne.setText(old.getText());
        newOne.setDescription(old.getDescription());
        newOne.setStyles(old.getStyles());
        return newOne;
    }

    public static Editable toEditable(TemplateEntity templateEntity) {
        SpannableStringBuilder editable = EditableFactory.getInstance().newEditable();
        Parcel buffer = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            String text = templateEntity.getText();
            // Empty or null text yields an empty editable, and the finally block still recycles
            // both parcels.
            if (TextUtils.isEmpty(text)) return editable;

            // Rebuild the parcel layout expected by the span creator: plain text or text followed by spans
            byte[] styleArray = templateEntity.getStyles();
            if (EmptyUtils.isNull(styleArray)) {
                // Flag 1 marks text with no spans. Flag 0 is followed by the text, the stored span
                // bytes and a closing 0.
                output.writeInt(1);
                output.writeString(text);
            } else {
                buffer.unmarshall(styleArray, 0, styleArray.length);
                output.writeInt(0);
                output.writeString(text);
                output.appendFrom(buffer, 0, buffer.dataSize());
                output.writeInt(0);
            }
            // Rewinds so the creator starts reading at the first int written.
            output.setDataPosition(0);
            editable.append(SpanParcelHelper.CREATOR.createFromParcel(output));
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            buffer.recycle();
            output.recycle();
        }
        return editable;
    }

    public static void saveTemplate(TemplateEntity templateEntity) {
        GreenDaoManager.insertOrReplaceEntities(templateEntity);
    }

    public static void updateTemplate(TemplateEntity templateEntity, CharSequence title, Editable editable) {
        if (EmptyUtils.isNull(templateEntity)) {
            templateEntity = new TemplateEntity();
        }
        // The name comes from the title, or from the whole text when the title is empty, and is
        // passed through FileNameUtils.toFileName.
        templateEntity.setName(FileNameUtils.toFileName(TextUtils.isEmpty(title) ? String.valueOf(editable) : String.valueOf(title)));
        templateEntity.setText(String.valueOf(editable));
        Parcel parcel = Parcel.obtain();
        try {
            // If writing spans fails, the exception is logged and the entity keeps its previous
            // styles, yet it is still saved with the new text below.
            SpanParcelHelper.writeSpans(editable, parcel, 1);
            templateEntity.setStyles(parcel.marshall());
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            parcel.recycle();
        }
        GreenDaoManager.insertOrReplaceEntities(templateEntity);
    }
}
