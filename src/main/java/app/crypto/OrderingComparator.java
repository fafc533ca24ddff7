/*
 * Comparator whose behaviour is fixed by kind at construction. Kind 0 orders SampleRecords by
 * score and then by id. Kind 1 orders byte arrays by length and then by content.
 */
package app.crypto;

import java.util.Comparator;

import app.data.SampleRecord;

import kotlin.jvm.internal.Intrinsics;

import org.apache.commons.lang3.StringUtils;

public final class OrderingComparator implements Comparator {
    public final int kind;

    public OrderingComparator(int i) {
        this.kind = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                SampleRecord sampleRecord = (SampleRecord) obj;
                SampleRecord sampleRecord2 = (SampleRecord) obj2;
                Float valueOf = sampleRecord != null ? sampleRecord.score : null;
                // A null record or a null score fails here with a NullPointerException instead of
                // being sorted.
                Intrinsics.checkNotNull(valueOf);
                float floatValue = valueOf.floatValue();
                Float valueOf2 = sampleRecord2 != null ? sampleRecord2.score : null;
                Intrinsics.checkNotNull(valueOf2);
                float floatValue2 = valueOf2.floatValue();
                // Ties fall back to StringUtils.compare on id, which puts a null id before any
                // other. For example, scores 2.5 and 2.5 with ids "a" and "b" give a negative
                // result. A NaN score is neither greater nor smaller, so it also reaches the id
                // comparison.
                return floatValue > floatValue2 ? 1 : floatValue < floatValue2 ? -1 : StringUtils.compare(sampleRecord.id, sampleRecord2.id);
            case 1:
                byte[] bArr = (byte[]) obj;
                byte[] bArr2 = (byte[]) obj2;
                // Shorter arrays sort first regardless of content: {9} against {0, 0} returns 1 -
                // 2 = -1.
                if (bArr.length == bArr2.length) {
                    for (int i = 0; i < bArr.length; i++) {
                        byte b = bArr[i];
                        byte b2 = bArr2[i];
                        if (b != b2) {
                            // Bytes are signed, so (byte)0x80 is -128; comparing {0x7F} with
                            // {0x80} gives 127 - (-128) = 255, which puts {0x80} first.
                            return b - b2;
                        }
                    }
                    return 0;
                }
                return bArr.length - bArr2.length;
            default:
                // The other kinds belong to the marketing SDK (OrderingComparatorLibrary).
                throw new UnsupportedOperationException("OrderingComparator kind " + this.kind);
        }
    }
}
