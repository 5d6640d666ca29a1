package gms.error;

import app.parcel.ParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;

/**
 * Rebuilds a Feature from a parcel written as id-tagged fields.
 */
public final class FeatureCreator implements Parcelable.Creator {
    @Override

    public final Object createFromParcel(Parcel source) {
        // index is the parcel position where this object's fields end.
        int index = ParcelReader.validateObjectHeader(source);
        String name = null;
        int version = 0;
        // Fields absent from the parcel keep their defaults: null name, version 0, versionCode -1.
        long versionCode = -1;
        while (source.dataPosition() < index) {
            int position = ParcelReader.readHeader(source);
            switch (ParcelReader.getFieldId(position)) {
                case 1:
                    name = ParcelReader.createString(source, position);
                    break;
                case 2:
                    version = ParcelReader.readInt(source, position);
                    break;
                case 3:
                    versionCode = ParcelReader.readLong(source, position);
                    break;
                default:
                    // Unrecognised field ids are skipped, so parcels carrying extra fields still
                    // parse.
                    ParcelReader.skipUnknownField(source, position);
                    break;
            }
        }
        // Checks that reading stopped exactly at the object's end.
        ParcelReader.ensureAtEnd(source, index);
        return new Feature(name, version, versionCode);
    }

    @Override

    public final Object[] newArray(int size) {
        return new Feature[size];
    }
}
