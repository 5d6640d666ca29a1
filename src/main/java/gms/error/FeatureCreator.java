/*
 * Rebuilds a Feature from a Parcel written in SafeParcel format. It reads the object header to
 * find where the object ends. It then reads field headers until that end, putting field id 1 into
 * the name, 2 into the version and 3 into the version code, and skipping any other id. Fields that
 * are absent keep the defaults null, 0 and -1.
 */
package gms.error;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;

public final class FeatureCreator implements Parcelable.Creator {
    @Override

    public final Object createFromParcel(Parcel source) {
        // Returns the parcel position where this object's data ends, which bounds the loop below.
        int index = SafeParcelReader.validateObjectHeader(source);
        String name = null;
        int version = 0;
        long versionCode = -1;
        while (source.dataPosition() < index) {
            int position = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(position)) {
                case 1:
                    name = SafeParcelReader.createString(source, position);
                    break;
                case 2:
                    version = SafeParcelReader.readInt(source, position);
                    break;
                case 3:
                    versionCode = SafeParcelReader.readLong(source, position);
                    break;
                default:
                    // Skipping moves past the unknown field's payload, so the next readHeader
                    // starts at the following field.
                    SafeParcelReader.skipUnknownField(source, position);
                    break;
            }
        }
        // Throws if the read position does not land exactly on the recorded end.
        SafeParcelReader.ensureAtEnd(source, index);
        return new Feature(name, version, versionCode);
    }

    @Override

    public final Object[] newArray(int size) {
        return new Feature[size];
    }
}
