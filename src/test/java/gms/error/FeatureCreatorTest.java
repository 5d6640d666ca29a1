/*
 * Writes SafeParcel-format Feature parcels with ParcelWriter and reads them back through
 * FeatureCreator, where field 1 is the name, field 2 the int version and field 3 the long version.
 * The tests also cover an unknown field, an oversized field and two malformed object headers that
 * must raise ParseException.
 */
package gms.error;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.parcel.ParcelWriter;

@RunWith(RobolectricTestRunner.class)
public class FeatureCreatorTest {

    @Test
    public void featureWrittenWithParcelWriterIsReadBack() {
        Parcel parcel = Parcel.obtain();
        int header = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeString(parcel, 1, "sign_in", false);
        ParcelWriter.writeInt(parcel, 2, 3);
        // FeatureCreator does not read field 9, so it must skip the field by its header size.
        ParcelWriter.writeBoolean(parcel, 9, true);
        ParcelWriter.writeLong(parcel, 3, 7L);
        ParcelWriter.endHeader(parcel, header);
        parcel.setDataPosition(0);
        Feature feature = (Feature) new FeatureCreator().createFromParcel(parcel);
        assertEquals("sign_in", feature.getName());
        // Both versions were written and 7, the long field, is returned; in the second test only
        // field 2 is present, and its 4 is returned.
        assertEquals(7L, feature.getVersion());
        // The reader must stop exactly at the object end that endHeader recorded.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void longFieldsUseTheExtendedHeaderAndBadParcelsAreRefused() {
        // 0x9000 is 36864 chars, or 73728 bytes of UTF-16, too large for the 16-bit size in a
        // normal field header.
        char[] chars = new char[0x9000];
        Arrays.fill(chars, 'x');
        String name = new String(chars);
        Parcel parcel = Parcel.obtain();
        int header = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeString(parcel, 1, name, false);
        ParcelWriter.writeInt(parcel, 2, 4);
        ParcelWriter.endHeader(parcel, header);
        parcel.setDataPosition(0);
        Feature feature = (Feature) new FeatureCreator().createFromParcel(parcel);
        assertEquals(name, feature.getName());
        assertEquals(4L, feature.getVersion());

        Parcel bad = Parcel.obtain();
        // Id 0x1234 in the low 16 bits is not the object header id 20293, so parsing is refused.
        bad.writeInt(0x00041234);
        bad.writeInt(0);
        bad.setDataPosition(0);
        assertRefused(bad);

        Parcel shortParcel = Parcel.obtain();
        // The extended object header takes its size, 100, from the next int, which reaches past
        // the 8 bytes the parcel holds.
        shortParcel.writeInt(0xffff0000 | 20293);
        shortParcel.writeInt(100);
        shortParcel.setDataPosition(0);
        assertRefused(shortParcel);
    }

    private static void assertRefused(Parcel parcel) {
        try {
            new FeatureCreator().createFromParcel(parcel);
            fail("parcel accepted");
        } catch (SafeParcelReader.ParseException expected) {
        }
    }
}
