/*
 * Collects BER-TLV tags in a list and turns them into one byte array to send, or into a readable
 * line for logs. putTag returns the request so calls can be chained.
 */
package ibox.pro.sdk.external.hardware.reader.tlv;

import ibox.pro.sdk.external.hardware.reader.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A request made of BER-TLV tags, serialized in the order they were put.
 */
public class BerTLVRequest {

    /**
     * Keeps insertion order and keeps duplicates; value and toString both walk the list in that
     * order.
     */
    private final List<BerTLVTag> tags = new ArrayList<>();

    public BerTLVRequest putTag(BerTLVTag tag) {
        tags.add(tag);
        return this;
    }

    public byte[] value() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (BerTLVTag tag : tags) {
            byte[] encoded = tag.value();
            baos.write(encoded, 0, encoded.length);
        }
        return baos.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (BerTLVTag tag : tags) {
            if (result.length() > 0) {
                result.append("; ");
            }
            // A tag 0x9F02 with bytes 01 02 prints as "9F02: 01 02"; trim removes the trailing
            // space the hex helper adds.
            result.append(Integer.toHexString(tag.getTag()).toUpperCase()).append(": ")
                    .append(Utils.byteArrayToHexString(tag.getArray()).trim());
        }
        return result.toString();
    }
}
