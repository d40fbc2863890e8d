/*
 * Encodes and decodes BER-TLV data. Parse walks a byte array into tags held in a
 * BerTLVParseResult. A tag built with the public constructor collects its content through the put
 * methods, which append in call order to an internal buffer, and value() then emits the tag bytes,
 * the BER length and the content. The get methods read that content back as raw bytes, hex, BCD
 * numbers, text, dates, times, amounts or nested TLVs, and getTLVs and putTLV let tags nest inside
 * one another.
 */
package ibox.pro.sdk.external.hardware.reader.tlv;

import android.util.SparseArray;

import ibox.pro.sdk.external.hardware.reader.Utils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BerTLVTag {

    /**
     * Any exception, such as a truncated buffer or an oversized length, empties the whole result
     * rather than keeping the tags read so far; a repeated tag keeps its last occurrence, because
     * put overwrites the key.
     */
    public static BerTLVParseResult Parse(byte[] value){
        SparseArray<BerTLVTag> result = new SparseArray<>();
        try{
            ByteBuffer byteBuffer = ByteBuffer.wrap(value);
            while (byteBuffer.position() < value.length){

                int tag;
                int firstTagByte = byteBuffer.get() & 0xFF;
                // If the low five bits are not all set, the tag is one byte; otherwise each
                // following byte joins the tag while its bit 0x80 is set, e.g. 9F 02 gives tag
                // 0x9F02 because 0x02 ends the run.
                if ((firstTagByte & 0x1F) != 0x1F)
                {
                    tag = firstTagByte;
                }
                else{ //tag in multiple bytes
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte b_tag;
                    baos.write((byte) firstTagByte);
                    do {
                        baos.write(b_tag = byteBuffer.get());
                    }while (((b_tag) & 0x80) != 0x00);
                    tag = new BigInteger(1,baos.toByteArray()).intValue();
                }

                // The short form keeps the length in seven bits; in the long form the low bits
                // give how many length bytes follow, e.g. 81 C8 means one byte, 0xC8, so 200
                // content bytes.
                int firstLengthByte = byteBuffer.get() & 0xFF;
                int length;
                if ((firstLengthByte & 0x80) == 0){
                    length = firstLengthByte;
                } else {
                    int lengthBytes = Math.abs(firstLengthByte - 0x80);
                    byte[] b_length = new byte[lengthBytes];
                    byteBuffer.get(b_length, 0, lengthBytes);
                    length = new BigInteger(1, b_length).intValue();
                }
                // The check runs before the content array is allocated, and the exception it
                // throws is turned into an empty result by the catch below.
                if (length > 100000){
                    //core drop protection;
                    throw new IllegalArgumentException("invalid length of tag " + tag);
                }

                byte[] content = new byte[length];
                if (length != 0) {
                    byteBuffer.get(content, 0, length);
                }
                result.put(tag, new BerTLVTag(tag, content));
            }
        }catch (Exception e){
            e.printStackTrace();
            result.clear();
        }
        return new BerTLVParseResult(result);
    }

    private final int mTag;
    private final ByteArrayOutputStream mBaos;

    public BerTLVTag(int tag){
        mTag = tag;
        mBaos = new ByteArrayOutputStream();
    }

    /**
     * Used by Parse to build a tag that already holds its content.
     */
    private BerTLVTag(int tag, byte[] content){
        this(tag);
        mBaos.write(content, 0, content.length);
    }

    public int getTag(){
        return mTag;
    }

    /**
     * BigInteger adds a leading zero byte when the top bit is set; dropping it leaves the bare
     * magnitude, e.g. 200 becomes C8 instead of 00 C8.
     */
    private byte[] getUnsigned(int value){
        byte[] array = BigInteger.valueOf(value).toByteArray();
        if (array[0] == 0x00){
            return Arrays.copyOfRange(array, 1, array.length);
        }else {
            return array;
        }
    }

    /**
     * Rebuilds the encoding from the current buffer on each call, so later put calls change later
     * results.
     */
    public byte[] value(){
        byte[] content = mBaos.toByteArray();

        byte[] tag = getUnsigned(mTag);
        if ((tag[0] & 0x1F) == 0x1F){
            byte[] tmp = tag;
            tag = new byte[
                    tmp.length
                    + ((tmp.length == 0) ? 1 : 0)
                    + (((tmp.length > 1) && (tmp[tmp.length-1] & 0x80) == 0) ? 0 : 1)
                    ];
            System.arraycopy(tmp,0, tag,0, tmp.length);
        }

        byte[] length;
        // Lengths under 0x80 take one byte; larger ones take 0x80 plus the byte count, then the
        // bytes, e.g. 200 content bytes give 81 C8.
        if (content.length < 0x80)
        {
            length = new byte[]{(byte) content.length};
        }else {
            byte[] b_raw_length = getUnsigned(content.length);
            length = new byte[1 + b_raw_length.length];
            length[0] = (byte) (0x80 | b_raw_length.length);
            System.arraycopy(b_raw_length, 0, length, 1, b_raw_length.length);
        }

        ByteBuffer result = ByteBuffer.allocate(
                tag.length
                        + length.length
                        + content.length);
        result.put(tag);
        result.put(length);
        result.put(content);

        return result.array();
    }

    public BerTLVTag putByte(byte value){
        mBaos.write(value);
        return this;
    }

    public BerTLVTag putArray(byte[] value){
        mBaos.write(value, 0, value.length);
        return this;
    }

    public BerTLVTag putHex(String hex){
        return putArray(Utils.hexStringToByteArray(hex));
    }

    /**
     * Writes the decimal digits, left-padded to an even count, as packed BCD, e.g. 123 becomes
     * 0123 and so the bytes 01 23.
     */
    public BerTLVTag putBCD(long value){
        StringBuilder hex = new StringBuilder(String.valueOf(value));
        while (hex.length() % 2 != 0)
        {
            hex.insert(0, '0');
        }
        return putHex(hex.toString());
    }

    public BerTLVTag putString(String value, Charset charset){
        byte[] text = value.getBytes(charset);
        mBaos.write(text, 0, text.length);
        return this;
    }

    public BerTLVTag putString(String value){
        putString(value, Charset.forName(CHARSET));
        return this;
    }

    /**
     * The formatter gives six digits, which are hex-decoded into three BCD bytes; putTime works
     * the same way, e.g. 14:05:09 becomes 14 05 09.
     */
    public BerTLVTag putDate(Date value){
        return putHex(DATE_FORMAT.format(value));
    }

    public BerTLVTag putTime(Date value){
        return putHex(TIME_FORMAT.format(value));
    }

    /**
     * Writes the unscaled digits as characters rather than BCD, e.g. 12.34 becomes the text 1234.
     */
    public BerTLVTag putAmount(BigDecimal value){
        return putString(value.unscaledValue().toString());
    }

    public BerTLVTag putTLV(BerTLVTag value){
        putArray(value.value());
        return this;
    }

    public byte[] getArray(){
        return mBaos.toByteArray();
    }

    /**
     * Empty content makes the index throw ArrayIndexOutOfBoundsException.
     */
    public byte getByte(){
        return getArray()[0];
    }

    /**
     * Whitespace is removed so that getBCD, getDate, getTime and getAmount can parse the result as
     * digits.
     */
    public String getHex(){
        return Utils.byteArrayToHexString(getArray()).replaceAll("\\s","");
    }

    /**
     * Reads the hex digits as a decimal number, so the bytes 01 23 give 123; any hex digit from A
     * to F makes parseLong throw NumberFormatException.
     */
    public long getBCD(){
        return Long.parseLong(getHex());
    }

    public String getString(Charset charset){
        return new String(getArray(), charset);
    }

    public String getString(){
        return getString(Charset.forName(CHARSET));
    }

    public Date getDate() throws ParseException {
        return DATE_FORMAT.parse(getHex());
    }

    public Date getTime() throws ParseException {
        return TIME_FORMAT.parse(getHex());
    }

    public BigDecimal getAmount(int scale)
    {
        // The hex digits are read as decimal and then scaled, e.g. the bytes 01 23 45 with scale 2
        // give 123.45; setScale to the same scale leaves that value unchanged.
        return BigDecimal.valueOf(Long.parseLong(getHex()), scale).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Parses this tag's own content as a TLV sequence; malformed content yields an empty list.
     */
    public List<BerTLVTag> getTLVs()
    {
        return Parse(getArray()).getAll();
    }

    /**
     * Shared static formatters whose six-digit output is stored as three BCD bytes by putDate and
     * putTime and read back the same way by getDate and getTime.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd");
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");
    private static final String CHARSET = "UTF-8";

}
