/*
 * Gives read-only access to the tags produced by BerTLVTag.Parse, keyed by integer tag value. A
 * null map makes find and getAll return null; otherwise getAll copies the values in ascending tag
 * order.
 */
package ibox.pro.sdk.external.hardware.reader.tlv;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class BerTLVParseResult
{

    private final SparseArray<BerTLVTag> result;

    public BerTLVParseResult(SparseArray<BerTLVTag> result)
    {
        this.result = result;
    }

    public BerTLVTag find(int tag)
    {
        return result == null ? null : result.get(tag);
    }

    public List<BerTLVTag> getAll()
    {
        if (this.result != null)
        {
            List<BerTLVTag> result = new ArrayList<>(this.result.size());
            for (int i = 0; i < this.result.size(); i++)
            {
                result.add(this.result.valueAt(i));
            }
            return result;
        } else
        {
            return null;
        }
    }

}
