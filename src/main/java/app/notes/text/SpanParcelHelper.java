/*
 * Encodes the spans of a Spanned as a flat run of records in a Parcel and decodes them back onto
 * text. Each record is an int kind, the span's own parcel payload, then start, end and flags ints.
 * writeSpans emits only records, with no header or terminator. CREATOR reads a flag int, the text,
 * and records until it reads a kind of 0. Kind numbers are the values the spans return from
 * getSpanTypeId, so the switch in CREATOR and what the span classes write must agree. Decoding is
 * lenient: each case logs its own failure and carries on instead of aborting the whole note.
 */
package app.notes.text;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Annotation;
import android.text.Layout;
import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.EasyEditSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LocaleSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuggestionSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TtsSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.telvira.android.edit.style.ExtendedAbsoluteHeaderSpan;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedChecklistSpan;
import com.telvira.android.edit.style.ExtendedCodeBlockSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.edit.style.ExtendedFileSpan;
import com.telvira.android.edit.style.ExtendedHeaderSpan;
import com.telvira.android.edit.style.ExtendedHorizontalRuleSpan;
import com.telvira.android.edit.style.ExtendedInlineCodeSpan;
import com.telvira.android.edit.style.ExtendedListSpan;
import com.telvira.android.edit.style.ExtendedNumberedListSpan;
import com.telvira.android.edit.style.ExtendedQuoteBlockSpan;
import com.telvira.android.edit.style.ExtendedRelativeHeaderSpan;
import com.telvira.android.edit.style.ExtendedSpan;
import com.telvira.android.edit.style.ExtendedURLSpan;

import app.editable.EditableFactory;
import app.log.AppLog;

public abstract class SpanParcelHelper {

    /**
     * Reads the layout NoteStyles.parseEditable builds and returns either a plain String or a new
     * EditableFactory editable holding the text and the restored spans.
     */
    public static final Parcelable.Creator<CharSequence> CREATOR = new Parcelable.Creator<CharSequence>() {
        @Override
        public CharSequence createFromParcel(Parcel p) {
            int onlyImpliedSpans = p.readInt();
            String text = p.readString();
            // Null or empty text is returned as read, before the flag is checked, so any records
            // after it stay unread.
            if (TextUtils.isEmpty(text)) {
                return text;
            }
            if (onlyImpliedSpans == 1) {
                // The String carries no spans; parseEditable appends it to its own editable.
                return text;
            }
            // The text is appended before any record is read, so every range indexes into the full
            // text.
            SpannableStringBuilder stringBuilder = EditableFactory.getInstance().newEditable();
            stringBuilder.append(text);
            // Apart from an exception thrown by the kind read itself, the loop exits only on a
            // kind of 0, so the records must end with that terminator.
            while (true) {
                // Each kind is followed by its span's payload and three range ints; e.g. a
                // ForegroundColorSpan over characters 0 to 5 with SPAN_EXCLUSIVE_EXCLUSIVE is the
                // ints 2, its color, 0, 5, 33.
                int kind = p.readInt();
                if (kind == 0) {
                    break;
                }
                switch (kind) {
                    case 1:
                        AlignmentSpan.Standard standard;
                        // Alignment is the one kind whose payload failure does not drop the span:
                        // it falls back to ALIGN_NORMAL, and the range is still read and applied.
                        try {
                            standard = new AlignmentSpan.Standard(p);
                        } catch (Exception e) {
                            standard = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                        }
                        applySpan(p, stringBuilder, standard);
                        break;
                    // From here on, when a span constructor throws, applySpan is not called; the
                    // exception is logged and that span is not restored.
                    case 2:
                        try {
                            applySpan(p, stringBuilder, new ForegroundColorSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 3:
                        try {
                            applySpan(p, stringBuilder, new RelativeSizeSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 4:
                        try {
                            applySpan(p, stringBuilder, new ScaleXSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 5:
                        try {
                            applySpan(p, stringBuilder, new StrikethroughSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 6:
                        try {
                            applySpan(p, stringBuilder, new UnderlineSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 7:
                        try {
                            applySpan(p, stringBuilder, new StyleSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 8:
                        try {
                            applySpan(p, stringBuilder, new BulletSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 9:
                        try {
                            applySpan(p, stringBuilder, new QuoteSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 10:
                        try {
                            applySpan(p, stringBuilder, new LeadingMarginSpan.Standard(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 11:
                        try {
                            applySpan(p, stringBuilder, new URLSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 12:
                        try {
                            applySpan(p, stringBuilder, new BackgroundColorSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 13:
                        try {
                            applySpan(p, stringBuilder, new TypefaceSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 14:
                        try {
                            applySpan(p, stringBuilder, new SuperscriptSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 15:
                        try {
                            applySpan(p, stringBuilder, new SubscriptSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 16:
                        try {
                            applySpan(p, stringBuilder, new AbsoluteSizeSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 17:
                        try {
                            applySpan(p, stringBuilder, new TextAppearanceSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 18:
                        try {
                            applySpan(p, stringBuilder, new Annotation(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 19:
                        try {
                            applySpan(p, stringBuilder, new SuggestionSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 20:
                    case 21:
                        try {
                            // Kinds 20 and 21 hold a single int each; they are not restored, so
                            // that int, start, end and flags are read and dropped.
                            p.readInt();
                            p.readInt();
                            p.readInt();
                            p.readInt();
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 22:
                        try {
                            applySpan(p, stringBuilder, new EasyEditSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 23:
                        try {
                            applySpan(p, stringBuilder, new LocaleSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 24:
                        try {
                            applySpan(p, stringBuilder, new TtsSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    // Kinds 28 to 40 and 43 are the extended span classes; 25 to 27, 41 and 42
                    // have no case and fall to default.
                    case 28:
                        try {
                            applySpan(p, stringBuilder, new ExtendedNumberedListSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 29:
                        try {
                            applySpan(p, stringBuilder, new ExtendedInlineCodeSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 30:
                        try {
                            applySpan(p, stringBuilder, new ExtendedCodeBlockSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 31:
                        try {
                            applySpan(p, stringBuilder, new ExtendedListSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 32:
                        try {
                            applySpan(p, stringBuilder, new ExtendedChecklistSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 33:
                        try {
                            applySpan(p, stringBuilder, new ExtendedQuoteBlockSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 34:
                        try {
                            applySpan(p, stringBuilder, new ExtendedHorizontalRuleSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 35:
                        try {
                            applySpan(p, stringBuilder, new ExtendedDrawableSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 36:
                        try {
                            applySpan(p, stringBuilder, new ExtendedURLSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 37:
                        try {
                            applySpan(p, stringBuilder, new ExtendedFileSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 38:
                        try {
                            applySpan(p, stringBuilder, new ExtendedAbsoluteHeaderSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 39:
                        try {
                            applySpan(p, stringBuilder, new ExtendedRelativeHeaderSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 40:
                        try {
                            applySpan(p, stringBuilder, new ExtendedHeaderSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    case 43:
                        try {
                            applySpan(p, stringBuilder, new ExtendedAttachmentSpan(p));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        break;
                    // An unhandled kind is logged with its number, no payload is read for it, and
                    // the loop goes on to the next int.
                    default:
                        AppLog.logMessage("ParcelableHelper", "bogus span encoding " + kind);
                        break;
                }
            }
            // Spans are applied in record order, which is the order writeSpans received them from
            // getSpans.
            return stringBuilder;
        }

        @Override
        public CharSequence[] newArray(int size) {
            return new CharSequence[size];
        }
    };

    /**
     * Writes one record per span that is either a framework ParcelableSpan with a type id from 1
     * to 43 or an ExtendedSpan; any other span object is not written. parcelableFlags is passed
     * unchanged to each span's writeToParcel.
     */
    public static void writeSpans(Spanned text, Parcel parcel, int parcelableFlags) {
        Object[] spans = text.getSpans(0, text.length(), Object.class);
        for (int i = 0; i < spans.length; i++) {
            Object span = spans[i];
            Object property = span;
            // A CharacterStyle is serialized as the style getUnderlying returns (itself when it
            // wraps nothing), but the range is read from the object actually attached to the text.
            if (span instanceof CharacterStyle) {
                property = ((CharacterStyle) span).getUnderlying();
            }
            if (property instanceof ParcelableSpan) {
                ParcelableSpan ps = (ParcelableSpan) property;
                int spanTypeId = ps.getSpanTypeId();
                // Framework ids outside 1 to 43 are skipped, while ExtendedSpan ids below are
                // written without any range check.
                if (spanTypeId >= 1 && spanTypeId <= 43) {
                    try {
                        // Kind, payload and range go out in the order CREATOR reads them back; if
                        // a step throws midway, the record is left partly written and the
                        // exception is logged.
                        parcel.writeInt(spanTypeId);
                        ps.writeToParcel(parcel, parcelableFlags);
                        SpanParcelHelper.writeSpanRange(parcel, text, span);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            } else if (property instanceof ExtendedSpan) {
                ExtendedSpan ps = (ExtendedSpan) property;
                int spanTypeId = ps.getSpanTypeId();
                try {
                    parcel.writeInt(spanTypeId);
                    ps.writeToParcel(parcel, parcelableFlags);
                    SpanParcelHelper.writeSpanRange(parcel, text, span);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    /**
     * Reads start, end and flags in the order writeSpanRange wrote them and attaches the span; a
     * setSpan failure, such as an end past the text length, is logged and the span is not
     * attached.
     */
    private static void applySpan(Parcel p, Spannable buffer, Object what) {
        try {
            int start = p.readInt();
            int end = p.readInt();
            int flags = p.readInt();
            buffer.setSpan(what, start, end, flags);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Writes the span's position within spanned; getSpanStart and getSpanEnd give -1 for a span
     * that is not attached to it.
     */
    private static void writeSpanRange(Parcel p, Spanned spanned, Object span) {
        try {
            int start = spanned.getSpanStart(span);
            p.writeInt(start);
            int spanEnd = spanned.getSpanEnd(span);
            p.writeInt(spanEnd);

            int flags = spanned.getSpanFlags(span);
            p.writeInt(flags);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
