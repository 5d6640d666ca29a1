/*
 * Serializes typed fields into an Android Parcel, each prefixed by an int header with a 16-bit
 * field id in its low half and the body size in its high half. Fixed-size values call writeHeader
 * with their byte size. Variable-size values write a placeholder header, then their body, then
 * backpatch the real length with finishLengthPlaceholder, which restores the write position
 * afterwards. beginHeader and endHeader wrap a whole object the same way and must be called as a
 * pair around its fields. Nullable variants write a zero-size header when their flag is set and
 * nothing otherwise.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {

    /**
     * Size for ints, booleans and floats, and also the width of the length slot that
     * finishLengthPlaceholder steps back over.
     */
    private static final int BYTES_INT = 4;
    private static final int BYTES_LONG = 8;
    private static final int BYTES_DOUBLE = 8;

    /**
     * Returns the position just after the outer header; pass it unchanged to endHeader once every
     * field is written.
     */
    public static int beginHeader(Parcel parcel) {
        return writeLengthPlaceholder(parcel, 20293);
    }

    public static void endHeader(Parcel parcel, int headerPosition) {
        finishLengthPlaceholder(parcel, headerPosition);
    }

    public static void writeBoolean(Parcel out, int fieldId, boolean value) {
        writeHeader(out, fieldId, BYTES_INT);
        // Booleans are stored as a 4-byte int, 1 or 0; for example, field 2 set to true gives
        // header 0x00040002 followed by 1.
        out.writeInt(value ? 1 : 0);
    }


    public static void writeBooleanObject(Parcel out, int fieldId, Boolean value, boolean allowZero) {
        // With allowZero false a null field is omitted entirely; with true it becomes a header of
        // size 0 with no body.
        if (value == null) {
            if (allowZero) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }
        writeHeader(out, fieldId, BYTES_INT);
        out.writeInt(value ? 1 : 0);
    }


    public static void writeBundle(Parcel out, int fieldId, Bundle value, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }

        final int startPosition = writeLengthPlaceholder(out, fieldId);
        out.writeBundle(value);
        finishLengthPlaceholder(out, startPosition);
    }


    public static void writeDoubleObject(Parcel out, int fieldId, Double value, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }
        writeHeader(out, fieldId, BYTES_DOUBLE);
        out.writeDouble(value);
    }

    public static void writeFloat(Parcel out, int fieldId, float value) {
        writeHeader(out, fieldId, BYTES_INT);
        // Floats take 4 bytes, so they share BYTES_INT as their size.
        out.writeFloat(value);
    }

    public static void writeFloatObject(Parcel out, int fieldId, Float value, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }
        writeHeader(out, fieldId, BYTES_INT);
        out.writeFloat(value);
    }

    public static void writeBinder(Parcel out, int fieldId, IBinder value, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }

        final int startPosition = writeLengthPlaceholder(out, fieldId);
        // The stored length comes from the parcel positions before and after this call, so it
        // covers whatever writeStrongBinder emits.
        out.writeStrongBinder(value);
        finishLengthPlaceholder(out, startPosition);
    }

    public static void writeInt(Parcel out, int fieldId, int value) {
        writeHeader(out, fieldId, BYTES_INT);
        out.writeInt(value);
    }

    public static void writeIntObject(Parcel out, int fieldId, Integer value, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }
        writeHeader(out, fieldId, BYTES_INT);
        out.writeInt(value);
    }

    public static void writeLong(Parcel out, int fieldId, long value) {
        writeHeader(out, fieldId, BYTES_LONG);
        out.writeLong(value);
    }

    public static void writeLongObject(Parcel out, int fieldId, Long value, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }
        writeHeader(out, fieldId, BYTES_LONG);
        out.writeLong(value);
    }

    public static void writeParcel(Parcel out, int fieldId, Parcel value, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }

        final int startPosition = writeLengthPlaceholder(out, fieldId);
        // Copies value's whole data range, from 0 to dataSize, regardless of value's current read
        // position.
        out.appendFrom(value, 0, value.dataSize());
        finishLengthPlaceholder(out, startPosition);
    }


    public static void writeParcelable(Parcel out, int fieldId, Parcelable value,
                                       int flags, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }

        final int startPosition = writeLengthPlaceholder(out, fieldId);
        value.writeToParcel(out, flags);
        finishLengthPlaceholder(out, startPosition);
    }


    public static void writeString(Parcel out, int fieldId, String value, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }

        final int startPosition = writeLengthPlaceholder(out, fieldId);
        out.writeString(value);
        finishLengthPlaceholder(out, startPosition);
    }


    public static void writeStringArray(Parcel out, int fieldId, String[] value, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }

        final int startPosition = writeLengthPlaceholder(out, fieldId);
        out.writeStringArray(value);
        finishLengthPlaceholder(out, startPosition);
    }


    public static void writeStringList(Parcel out, int fieldId, List<String> value, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }

        final int startPosition = writeLengthPlaceholder(out, fieldId);
        out.writeStringList(value);
        finishLengthPlaceholder(out, startPosition);
    }

    public static <T extends Parcelable> void writeParcelableArray(Parcel out, int fieldId,
                                                                   T[] value, int parcelableFlags, boolean allowZero) {
        if (value == null) {
            if (allowZero) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }

        final int startPosition = writeLengthPlaceholder(out, fieldId);
        final int count = value.length;
        // The body is a count followed by, for each element, either a single 0 for null or a size
        // int and then the element's bytes.
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            T parcelable = value[i];
            if (parcelable == null) {
                out.writeInt(0);
            }
            else {
                writeNestedParcelable(out, parcelable, parcelableFlags);
            }
        }
        finishLengthPlaceholder(out, startPosition);
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel out, int fieldId, List<T> value, boolean allowZero) {
        if (value == null) {
            if (allowZero) {
                writeHeader(out, fieldId, 0);
            }
            return;
        }

        final int startPosition = writeLengthPlaceholder(out, fieldId);
        final int count = value.size();
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            T parcelable = value.get(i);
            if (parcelable == null) {
                out.writeInt(0);
            }
            else {
                // List elements are always written with flags 0, while the array variant passes
                // parcelableFlags.
                writeNestedParcelable(out, parcelable, 0);
            }
        }
        finishLengthPlaceholder(out, startPosition);
    }

    // Writes a field header with a zero length and returns the position just after it,
    // so the length can be filled in later by finishLengthPlaceholder.
    private static int writeLengthPlaceholder(Parcel parcel, int fieldId) {
        // A high half of 0xffff marks that the real length follows as its own int, the same long
        // form writeHeader uses.
        parcel.writeInt(0xFFFF0000 | fieldId);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static <T extends Parcelable> void writeNestedParcelable(Parcel parcel, T parcelable, int flags) {
        final int sizePosition = parcel.dataPosition();
        // A nonzero placeholder, overwritten below with the element's byte size once that size is
        // known.
        parcel.writeInt(1);

        final int startPosition = parcel.dataPosition();
        parcelable.writeToParcel(parcel, flags);

        final int endPosition = parcel.dataPosition();
        // Seek back to patch the size, then return to the end so later writes append after the
        // element.
        parcel.setDataPosition(sizePosition);
        parcel.writeInt(endPosition - startPosition);

        parcel.setDataPosition(endPosition);
    }

    private static void finishLengthPlaceholder(Parcel parcel, int startPosition) {
        final int endPosition = parcel.dataPosition();
        // startPosition - BYTES_INT is the zero length int written by writeLengthPlaceholder. The
        // stored length excludes the header; a body running from position 8 to 20 stores 12.
        // Nested placeholders still work because each one restores the end position.
        parcel.setDataPosition(startPosition - BYTES_INT);
        parcel.writeInt(endPosition - startPosition);
        parcel.setDataPosition(endPosition);
    }

    // Sizes of 0xffff or more do not fit in the header's upper half and follow it as a separate int.
    private static void writeHeader(Parcel out, int fieldId, int size) {
        // Example: field 5 with size 8 gives 0x00080005, while size 70000 gives 0xFFFF0005
        // followed by 70000.
        if (size >= 0xffff) {
            out.writeInt(0xffff0000 | fieldId);
            out.writeInt(size);
        }else {
            // fieldId is ORed in unshifted, so it must fit in 16 bits or it would overlap the size
            // half.
            out.writeInt(fieldId | ((size) << 16));
        }
    }
}
