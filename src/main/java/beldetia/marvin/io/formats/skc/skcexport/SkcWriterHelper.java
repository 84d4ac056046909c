/*
 * Writes SKC binary fields straight to the wrapped stream. Most records start with a flag from
 * outputSpecialFlag, then a short length value, then the payload. The length formula differs per
 * method, so the written value must stay in step with the bytes that follow. Multi-byte numbers
 * are split into bytes by shifts and masks whose amounts come from ChemUtil. Stream IOExceptions
 * are rethrown as RuntimeException, so write failures surface unchecked.
 */
package beldetia.marvin.io.formats.skc.skcexport;

import beldetia.marvin.io.formats.skc.utils.ChemUtil;
import beldetia.marvin.io.formats.skc.utils.Coordinate;
import beldetia.marvin.io.formats.skc.utils.text.TextStyleMark;
import beldetia.marvin.io.formats.skc.utils.text.TextUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SkcWriterHelper {
    /**
     * Small constants used as arithmetic operands and ChemUtil arguments, not only as byte values.
     */
    private static final byte PZ_BYTE_VALUE = 0;
    private static final byte PO_BYTE_VALUE = 1;
    private static final byte PT_BYTE_VALUE = 2;
    private static final byte BASIC_BYTE_VALUE = 3;
    private static final byte PF_BYTE_VALUE = 4;
    private static final byte PFV_BYTE_VALUE = 5;

    private final OutputStream os;

    public SkcWriterHelper(OutputStream dos) {
        os = dos;
    }

    protected final void outputByteData(byte b) {
        baseOutput(b);
    }

    /**
     * Writes one byte, 1 for true and 0 for false.
     */
    protected final void outputBooleanData(boolean b) {
        try {
            os.write(b ? 1 : 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the raw IEEE 754 bit pattern of the float as four bytes through outputIntData.
     */
    protected final void outputFloatData(float f) {
        outputIntData(Float.floatToIntBits(f));
    }

    protected final void outputByteArrayData(byte[] byteArray) {
        try {
            os.write(byteArray);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * A flag of 254 or less takes one byte; a larger flag takes two, the second holding the flag
     * minus a ChemUtil offset.
     */
    protected final void outputSpecialFlag(int flag) {
        // flags that do not fit into one byte are written as a two-byte escape
        if (flag > 254) {
            int bit = 7;
            outputByteData(convertIntToByte(ChemUtil.getFactorValue(bit, PO_BYTE_VALUE)));
            outputByteData(convertIntToByte(flag - ChemUtil.getFactorValue(bit, PT_BYTE_VALUE)));
        } else {
            outputByteData(convertIntToByte(flag));
        }
    }

    /**
     * Writes the flag, a short of 3 plus the UTF-8 byte count, one byte with that count, then the
     * bytes; e.g. "Cl" gives 5, then 2, then two bytes. The byte cast keeps only the low 8 bits of
     * the count.
     */
    protected final void outputSymbolData(int flag, String symbol) {
        outputSpecialFlag(flag);
        byte[] bytes = symbol.getBytes(StandardCharsets.UTF_8);
        outputShortData(getShortValue((short) BASIC_BYTE_VALUE, convertIntToShort(bytes.length)));
        outputByteData(convertIntToByte(bytes.length));
        outputByteArrayData(bytes);
    }

    /**
     * The length short is 2 plus two bytes per element, e.g. three shorts give 8, followed by each
     * short in list order.
     */
    protected final void outputShortArrayData(int flag, List<Short> shortList) {
        outputSpecialFlag(flag);
        short length = getAndShortValue(PT_BYTE_VALUE * shortList.size());
        outputShortData(length);
        for (Short s : shortList) {
            outputShortData(s);
        }
    }

    /**
     * Emits four bytes, each the int shifted right by a ChemUtil-derived amount and masked by
     * getFinalIntValue; the order of the shifts fixes the byte order in the output.
     */
    protected final void outputIntData(int i) {
        int secondFactor = ChemUtil.getFactorValue(PT_BYTE_VALUE);
        baseOutput(getFinalIntValue(i >>> PZ_BYTE_VALUE));
        baseOutput(getFinalIntValue(i >>> secondFactor));
        baseOutput(getFinalIntValue(i >>> ChemUtil.getFactorValue(BASIC_BYTE_VALUE)));
        baseOutput(getFinalIntValue(i >>> ChemUtil.getMinContrastValue(PO_BYTE_VALUE, PZ_BYTE_VALUE) + secondFactor));
    }

    /**
     * Writes the flag, a length short of 4, then the value.
     */
    protected final void outputShortAndFlagData(int flag, short s) {
        outputSpecialFlag(flag);
        outputShortData(convertIntToShort(PF_BYTE_VALUE));
        outputShortData(s);
    }

    protected final void outputPropertyArrayData(int property, Object[] propertyArray) {
        this.outputPropertyArrayData(property, propertyArray, true);
    }

    /**
     * When processFlag is false no length short is written, and the values follow the flag
     * directly.
     */
    protected final void outputPropertyArrayData(int flag, Object[] propertyArray, boolean processFlag) {
        outputSpecialFlag(flag);
        outputHeadShortData(propertyArray, processFlag);
        outputCorrespondingPropertyData(propertyArray);
    }

    /**
     * Parses the text once, then writes the header, per-style font data and per-character data in
     * that order; the header's length counts the later parts.
     */
    protected final void outputTextContentData(String content, int position, float fontValue) {
        TextUtil lib = new TextUtil();
        lib.parseTextContent(content);
        outputTextHeadData(position, lib);
        outputTextBodyData(fontValue, lib);
        outputTextTailData(lib);
    }

    protected final void outputFeatureFlagData(int featureFlag) {
        // Always uses flag 3, with a one-byte payload.
        outputFlagAndShortAndByteData(BASIC_BYTE_VALUE, this.convertIntToByte(featureFlag));
    }

    protected final void outputFlagAndShortAndByteData(int flag, byte b) {
        this.outputSpecialFlag(flag);
        this.outputShortData((short) BASIC_BYTE_VALUE);
        this.outputByteData(b);
    }

    /**
     * Two bytes, from shifts by 0 and by a ChemUtil amount, each masked by getFinalIntValue.
     */
    protected final void outputShortData(short s) {
        baseOutput(getFinalIntValue(s >>> PZ_BYTE_VALUE));
        baseOutput(getFinalIntValue(s >>> ChemUtil.getFactorValue(PT_BYTE_VALUE)));
    }

    /**
     * Only types 40 to 44 and 84 are written, each as a one-byte record parsed from
     * object.toString(). Byte.parseByte throws NumberFormatException for text outside -128 to 127,
     * and any other type writes nothing.
     */
    protected final void outputFlagAndFeatureData(int type, Object object) {
        switch (type) {
            case 40:
                outputFlagAndShortAndByteData(40, Byte.parseByte(object.toString()));
                break;
            case 41:
                outputFlagAndShortAndByteData(41, Byte.parseByte(object.toString()));
                break;
            case 42:
                outputFlagAndShortAndByteData(42, Byte.parseByte(object.toString()));
                break;
            case 43:
                outputFlagAndShortAndByteData(43, Byte.parseByte(object.toString()));
                break;
            case 44:
                outputFlagAndShortAndByteData(44, Byte.parseByte(object.toString()));
                break;
            case 84:
                outputFlagAndShortAndByteData(84, Byte.parseByte(object.toString()));
                break;
            default:
                break;
        }
    }

    /**
     * Writes the flag and a length short of 2, with no payload.
     */
    protected final void outputFlagAndShortData(int flag) {
        outputSpecialFlag(flag);
        outputShortData(convertIntToShort(PT_BYTE_VALUE));
    }

    /**
     * A null colour writes nothing; otherwise it writes length 5, then red, green and blue, each 0
     * to 255 cast to one byte.
     */
    protected final void outputFlagAndColorData(int flag, Color color) {
        if (color != null) {
            outputSpecialFlag(flag);
            outputShortData(getAndShortValue(BASIC_BYTE_VALUE));
            outputByteData(convertIntToByte(color.getRed()));
            outputByteData(convertIntToByte(color.getGreen()));
            outputByteData(convertIntToByte(color.getBlue()));
        }
    }

    /**
     * A null coordinate writes nothing; otherwise it writes length 6, then x and y, each truncated
     * toward zero, e.g. 12.9 becomes 12 and -3.7 becomes -3.
     */
    protected final void outputCoordinateData(int flag, Coordinate coordinate) {
        if (coordinate != null) {
            outputSpecialFlag(flag);
            outputShortData(convertIntToShort(PFV_BYTE_VALUE + PO_BYTE_VALUE));
            outputShortData(convertDoubleToShort(coordinate.getX()));
            outputShortData(convertDoubleToShort(coordinate.getY()));
        }
    }

    /**
     * The length short is 2 plus the array length.
     */
    protected final void outputFlagAndByteArrayData(int flag, byte[] byteArray) {
        outputSpecialFlag(flag);
        outputShortData(getAndShortValue(byteArray.length));
        outputByteArrayData(byteArray);
    }

    /**
     * Each character short gets maxResultValue OR'd in when its masked bits equal resultValue, and
     * is otherwise written unchanged; initValue zero bytes then close the text record.
     */
    private void outputTextTailData(TextUtil lib) {
        Short[] letters = lib.getCharacterList();
        int initValue = ChemUtil.getFactorValue(BASIC_BYTE_VALUE) - ChemUtil.getFactorValue(PZ_BYTE_VALUE);
        int baseFactorValue = getBaseFactorValue();
        int resultValue = ChemUtil.getFactorValue(PT_BYTE_VALUE) + PT_BYTE_VALUE;
        int maxResultValue = ChemUtil.getFactorValue(initValue);

        for (int i = 0; i < letters.length; i++) {
            short v = letters[i];
            short sv = (v & baseFactorValue) == resultValue ? convertIntToShort(maxResultValue) : convertIntToShort(0);
            outputShortData(convertIntToShort(sv | v));
        }
        outputByteArrayData(getNewByteArray(initValue));
    }

    private int getBaseFactorValue() {
        return ChemUtil.getMinContrastValue(PFV_BYTE_VALUE, PO_BYTE_VALUE);
    }

    /**
     * For each style mark, writes the font name fixed to comValue bytes, cut if longer and
     * zero-padded if shorter or null. It then writes the coefficient byte and the font size times
     * fontValue truncated to a short, e.g. 10 × 1.5 gives 15. That is comValue + 3 bytes per mark,
     * which matches times in the header.
     */
    private void outputTextBodyData(float fontValue, TextUtil lib) {
        int comValue = ChemUtil.getFactorValue(PF_BYTE_VALUE);
        int size = lib.getTextStyleMarkList().length;
        for (int i = PZ_BYTE_VALUE; i < size; i++) {
            TextStyleMark[] tsmList = lib.getTextStyleMarkList();
            byte[] fontNameByteArray = tsmList[i].getFontNameByteArray();
            int count = 0;
            if (fontNameByteArray != null) {
                count = outputByteHeadData(comValue, fontNameByteArray, count);
            }
            outputByteTailData(comValue, count);
            outputByteData(tsmList[i].getFontCoefficient());
            outputShortData(convertFloatToShort(tsmList[i].getFontSize() * fontValue));
        }
    }

    /**
     * dataLength grows by times per style mark and by 2 per character, matching what
     * outputTextBodyData and the character loop of outputTextTailData write; a position of 0 is
     * replaced by baseValue.
     */
    private void outputTextHeadData(int position, TextUtil lib) {
        int length = lib.getCharacterList().length;
        int size = lib.getTextStyleMarkList().length;
        short baseValue = convertIntToShort(ChemUtil.getFactorValue(BASIC_BYTE_VALUE) + PO_BYTE_VALUE);
        int times = ChemUtil.getFactorValue(PF_BYTE_VALUE) + BASIC_BYTE_VALUE;
        int arrayLenth = ChemUtil.getFactorValue(BASIC_BYTE_VALUE) - ChemUtil.getFactorValue(PO_BYTE_VALUE);
        int factorValue = ChemUtil.getFactorValue(PF_BYTE_VALUE) + ChemUtil.getFactorValue(PT_BYTE_VALUE);
        short positionValue = (position == PZ_BYTE_VALUE) ? baseValue : convertIntToShort(position);
        short dataLength = convertIntToShort(factorValue + size * times + length * PT_BYTE_VALUE);
        outputSpecialFlag(21);
        // The first short is dataLength plus 4; the second is dataLength itself.
        outputShortData(convertIntToShort(PF_BYTE_VALUE + dataLength));
        outputShortData(dataLength);
        outputByteArrayData(getNewByteArray(arrayLenth));
        outputIntData(length);
        outputIntData(size);
        outputIntData(ChemUtil.getFactorValue(arrayLenth + PT_BYTE_VALUE) + ChemUtil.getFactorValue(arrayLenth + PO_BYTE_VALUE));
        outputShortData(positionValue);
    }

    private void outputByteTailData(int comValue, int count) {
        while (count < comValue) {
            outputByteData(convertIntToByte(PZ_BYTE_VALUE));
            count++;
        }
    }

    private int outputByteHeadData(int comValue, byte[] fontNameByteArray, int count) {
        while (count < fontNameByteArray.length && count < comValue) {
            outputByteData(fontNameByteArray[count]);
            count++;
        }
        return count;
    }

    private String convertObjectToString(Object p) {
        return p instanceof String ? (String) p : null;
    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits of b.
     */
    private void baseOutput(int b) {
        try {
            os.write(b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private short getAndShortValue(int arrayLength) {
        return (short) (PT_BYTE_VALUE + arrayLength);
    }

    /**
     * The int cast truncates toward zero, then the short cast keeps the low 16 bits.
     */
    protected final short convertDoubleToShort(double d) {
        return (short) (int) d;
    }

    protected final int convertDoubleToInt(double d) {
        return (int) d;
    }

    protected final short convertIntToShort(int i) {
        return (short) i;
    }

    private byte[] getNewByteArray(int size) {
        return new byte[size];
    }

    private short getShortValue(short addend, short summand) {
        return (short) (addend + summand);
    }

    protected final short convertFloatToShort(float f) {
        return (short) (int) f;
    }

    protected final byte convertIntToByte(int i) {
        return (byte) i;
    }

    protected final float convertDoubleToFloat(double d) {
        return (float) d;
    }

    private byte convertCharToBtye(char c) {
        return (byte) c;
    }

    private int getFinalIntValue(int value) {
        return value & getBaseFactorValue();
    }

    /**
     * Sizes used by the length header: 1 for Boolean and Byte, 2 for Short, 4 for Integer and
     * Float, and 0 for any other type.
     */
    private int getIntValueByType(Object type) {
        int v = 0;
        if (type instanceof Boolean) {
            v = 1;
        } else if (type instanceof Integer) {
            v = 4;
        } else if (type instanceof Short) {
            v = 2;
        } else if (type instanceof Float) {
            v = 4;
        } else if (type instanceof Byte) {
            v = 1;
        }
        return v;
    }

    /**
     * Writes each value by its runtime type. A String becomes a one-byte length and one byte per
     * char, keeping the low 8 bits of each char. Values of other types are skipped, matching their
     * size of 0 in the header.
     */
    private void outputCorrespondingPropertyData(Object[] propertyArray) {
        for (Object property : propertyArray) {
            if (property instanceof Boolean) {
                outputBooleanData((Boolean) property);
            } else if (property instanceof Short) {
                outputShortData((Short) property);
            } else if (property instanceof Integer) {
                outputIntData((Integer) property);
            } else if (property instanceof Float) {
                outputFloatData((Float) property);
            } else if (property instanceof Byte) {
                outputByteData((Byte) property);
            } else if (property instanceof String value) {
                outputByteData(convertIntToByte(value.length()));
                for (int i = PZ_BYTE_VALUE; i < value.length(); i++) {
                    outputByteData(convertCharToBtye(value.charAt(i)));
                }
            }
        }
    }

    /**
     * The header short is 2 plus the payload size: 1 plus the length for each String, and the type
     * size otherwise; e.g. {true, 7, "ab"} gives 1 + 4 + 3 + 2 = 10.
     */
    private void outputHeadShortData(Object[] propertyArray, boolean processFlag) {
        if (processFlag) {
            short shortValue = 0;
            for (Object p : propertyArray) {
                String property = convertObjectToString(p);
                if (property != null) {
                    shortValue = convertIntToShort(shortValue + PO_BYTE_VALUE + property.length());
                } else {
                    shortValue = convertIntToShort(getIntValueByType(p) + shortValue);
                }
            }
            outputShortData(convertIntToShort(PT_BYTE_VALUE + shortValue));
        }
    }

}
