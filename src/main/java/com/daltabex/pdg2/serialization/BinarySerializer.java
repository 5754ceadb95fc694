/*
 * Packs integers, booleans, floats, doubles, strings and object graphs into a bit stream held in a
 * SerializedData, least significant bit first, and reads them back. One instance runs one session
 * at a time: startSerializing, then add calls, then finalizeSerializing or getData; or
 * startDeserializingWith, then get calls that mirror the writes field for field, because the
 * stream records no boundaries or types except the class names addObject writes. Both directions
 * share _bitIndex and _data, and _state gates every access: each write goes through addData, which
 * does nothing outside SERIALIZING, and any read outside DESERIALIZING or past the buffer end sets
 * ERROR. Objects are dispatched to IBinarySerializable callbacks or to the ArrayList, HashMap,
 * HashSet, String and Integer handlers.
 */
package com.daltabex.pdg2.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

public class BinarySerializer {
    private enum SerializingState {NONE, ERROR, SERIALIZING, DONE_SERIALIZING, DESERIALIZING, DONE_DESERIALIZING}
    private Random _random;
    /**
     * Position of the next bit to write or read, counted from bit 0 of byte 0; every add and get
     * advances it.
     */
    private int _bitIndex;
    private SerializedData _data;
    /**
     * Starts as null, which the start methods accept the same way as a finished session because
     * they refuse only ERROR and the two active states.
     */
    private SerializingState _state;

    /**
     * Selects ASCII or compressed coding for String payloads in both addObjectOfClassName and
     * getObjectOfClassName, so writer and reader must use the same setting.
     */
    private boolean _compressAllStrings = false;
    private boolean _useMinimalStringsForDictionaries = false;
    /**
     * When set, floats, doubles and ASCII strings that would start on a byte boundary get a random
     * 1- or 2-bit marker first; the reader needs the same setting to skip it.
     */
    private boolean _forceOffsetOfNormalBytes = false;

    /**
     * Maps a char to a 6-bit code: lowercase letters to even codes 0..50, 'A'..'Y' to odd codes
     * 1..49, digits to 51..60, space to 61 and NUL to 62. Anything else, 'Z' included since its
     * odd slot would be 51, gets 63, which addCompressedString follows with the char's low 8 bits.
     * Example: 'c' gives 4 and 'C' gives 5.
     */
    private byte shortChar(char c)
    {
        byte n = 63;
        if(c>=97&&c<=122)
        {
            byte a = (byte)(c-97);
            n = (byte)(a*2);
        }
        else if(c>=65&&c<=89)
        {
            byte a = (byte)(c-65);
            n = (byte)(a*2+1);
        }
        else if(c>=48&&c<=57)
        {
            byte a = (byte)(c-48);
            n = (byte)(a+51);
        }
        else if(c==32)
            n = 61;
        else
        if(c==0)
            n = 62;
        return n;
    }

    /**
     * Maps a char to a 5-bit code that folds case: 'a'..'z' and 'A'..'Z' both give 0..25, '.' 27,
     * ',' 28, ';' 29, '-' 30, NUL 31, and any other char 26. Example: 'Q' gives 16 and reads back
     * as 'q'.
     */
    private byte minimalChar(char c)
    {
        byte n = 26;
        if(c>=97&&c<=122)
            n = (byte)(c-97);
        else if(c>=65&&c<=90)
            n = (byte)(c-65);
        else
        switch(c)
        {
            case '\0':
                n = 31;
                break;
            case ',':
                n = 28;
                break;
            case '-':
                n = 30;
                break;
            case '.':
                n = 27;
                break;
            case ';':
                n = 29;
                break;
        }
        return n;
    }

    /**
     * Inverse of shortChar, using its code order as an index table; code 63 never reaches here
     * from getCompressedString, which reads the escaped byte itself.
     */
    private char charFromShortChar(byte shortChar)
    {
        char shorts[] = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYz0123456789 \0*\0".toCharArray();
        char result = '*';
        if(shortChar<64)
            result = shorts[shortChar];
        return result;
    }

    /**
     * Inverse of minimalChar; index 26 is a space, so unmapped chars come back as spaces, and 31
     * is NUL, which ends getMinimalString.
     */
    private char charFromMinimalChar(byte shortChar)
    {
        char shorts[] = "abcdefghijklmnopqrstuvwxyz .,;-\0\0".toCharArray();
        char result = ' ';
        if(shortChar<32)
            result = shorts[shortChar];
        return result;
    }

    private Random getRandom()
    {
        Random random;
        if(_random!=null)
            random = _random;
        else
        {
            _random = new Random();
            random = _random;
        }
        return random;
    }

    /**
     * Returns the smallest i in 0..31 with 2^i > value, which is the number of bits that holds
     * 0..value. Example: 7 gives 3, 8 gives 4, and any value of 0 or less gives 0.
     */
    private int getMaxBitsForValue(int value)
    {
        int bits = 0;
        for(int i = 0; i<32; i++)
        {
            if(Math.pow(2D, i)>value)
            {
                bits = i;
                break;
            }
        }
        return bits;
    }

    /**
     * Writes either a single 1 bit (value 1 in 1 bit) or a 0 followed by a 1 (value 2 in 2 bits,
     * least significant first), chosen at random, so the next field no longer starts on a byte
     * boundary.
     */
    private void testAndAddOffset()
    {
        if(_forceOffsetOfNormalBytes && _bitIndex%8==0)
        {
            byte offsetBit = (byte) (getRandom().nextBoolean()?1:2);
            addData(offsetBit,offsetBit);
        }
    }

    /**
     * Mirror of testAndAddOffset: a first bit of 1 is the whole marker, and a 0 means one more bit
     * follows. It must run at the same stream positions where the writer called testAndAddOffset.
     */
    private void testAndGetOffset()
    {
        if(_forceOffsetOfNormalBytes && _bitIndex%8==0)
        {
            byte offsetBit = (byte) (getDataBits(1));
            if(offsetBit==0)
                getDataBits(1);
        }
    }

    public boolean startSerializing()
    {
        return startSerializing(8);
    }

    /**
     * Refuses while a session is active or after ERROR; a finished session may be restarted, which
     * replaces _data with a fresh zeroed buffer of numberOfBytes that addData grows by doubling.
     */
    public boolean startSerializing(int numberOfBytes)
    {
        boolean result = false;
        if(_state!=SerializingState.ERROR&&_state!=SerializingState.SERIALIZING&&_state!=SerializingState.DESERIALIZING&&numberOfBytes>=1)
        {
            _state = SerializingState.SERIALIZING;
            _data = new SerializedData();
            _data.allocateDataBytes(numberOfBytes);
            _bitIndex = 0;
            result = true;
        }
        return result;
    }

    /**
     * Stores i in just enough bits for 0..maxValue, matching getUnsignedDataMaxValue. Example:
     * maxValue 10 uses 4 bits, so i = 12 still fits, while i = 20 writes 1111 and returns false. A
     * maxValue of 0 or less writes nothing and returns false.
     */
    public boolean addUnsignedData(int i, int maxValue)
    {
        int bits = 0;
        boolean result = false;
        if((bits = getMaxBitsForValue(maxValue))!=0)
        {
            int check = (int) (bits>=32?-1:(Math.pow(2D,bits)-1));
            if(i>check)
                addOnes(bits);
            else
                result = addData(i,bits);
        }
        return result;
    }

    /**
     * Same range rule as addUnsignedData with an explicit width; the collection sizes in
     * addObjectOfClassName use 31 bits, so they reach up to 2147483647.
     */
    public boolean addUnsignedDataBits(int i, int bits)
    {
        boolean result = false;
        int check = (int) (bits>=32?-1:(Math.pow(2D,bits)-1));
        if(i>check)
            addOnes(bits);
        else
            result = addData(i,bits);
        return result;
    }

    /**
     * Adds one sign bit to the width needed for 0..maxValue. Example: maxValue 7 gives 3 + 1 = 4
     * bits, so -7..7 fit.
     */
    public boolean addSignedDataMaxValue(int i, int maxValue)
    {
        int bits = 0;
        if((bits = getMaxBitsForValue(maxValue)+1) == 0)
            return false;
        return addSignedDataBits(i,bits);
    }

    /**
     * Accepts -(2^(bits-1)-1) <= i <= 2^(bits-1)-1. Example: 4 bits accepts -7..7. Any other value
     * is written as all ones, which getSignedDataBits reads back as -1.
     */
    public boolean addSignedDataBits(int i, int bits)
    {
        boolean result = false;
        int check = (int) (bits>=32?2147483647d:(Math.pow(2D,bits-1)-1));
        if(i<=check&&i>=-check)
            result = addData(i,bits);
        else
            addOnes(bits);
        return result;
    }

    public boolean addBoolean(boolean b)
    {
        int i = b?1:0;
        return addData(i,1);
    }

    /**
     * Writes i one-bits as the value 2^i - 1. Example: 3 writes 111.
     */
    public boolean addOnes(int i)
    {
        int j = (int) (Math.pow(2D, i)-1);
        return addData(j,i);
    }

    /**
     * Pads with ones up to the next byte boundary and writes nothing when already aligned.
     * Example: at bit 13, 13 % 8 = 5, so 3 ones are written; getToNextByte skips the same padding.
     */
    public boolean addOnesToNextFullByte()
    {
        int i = 0;
        if((i = _bitIndex%8)==0)
            return true;
        else
            return addOnes(8-i);
    }

    public boolean addZeros(int i)
    {
        return addData(0,i);
    }

    public boolean addFloat(float f)
    {
        testAndAddOffset();
        return addData(Float.floatToIntBits(f), 32);
    }

    /**
     * ByteBuffer yields big-endian bytes, so walking the array from the end writes the least
     * significant byte first, matching the bit order of every other field; getDouble fills its
     * array in the same reverse order.
     */
    public boolean addDouble(double d)
    {
        testAndAddOffset();
        byte bytes[] = ByteBuffer.allocate(8).putDouble(d).array();
        boolean result = false;
        for(int i = bytes.length-1; i>=0; i--)
        {
            if(!(result=addData(bytes[i],8)))
                break;
        }
        return result;
    }

    /**
     * Writes each char's low 8 bits and then a zero byte. The check at the top of the loop stops
     * right after a written NUL, so text after an embedded NUL is dropped and no second terminator
     * is added; an empty string writes only the zero byte. Returns false if a write fails.
     */
    public boolean addASCIIString(String s)
    {
        boolean result = false;
        char chars[] = s.toCharArray();
        testAndAddOffset();
        int i = 0;
        do
        {
            if(i!=0&&chars[i-1]=='\0')
            {
                result = true;
                break;
            }
            if(i==chars.length)
            {
                addData(0,8);
                result = true;
                break;
            }
            else if(!addData(chars[i],8))
                break;
            i++;
        }
        while(true);
        return result;
    }

    /**
     * Same termination rules as addASCIIString, but each char costs 6 bits, or 14 when shortChar
     * escapes it with 63. Example: "Zoo" writes 63 plus the 8 bits of 'Z' (90), then 28, 28 and
     * the NUL code 62, 32 bits in all. Unlike addASCIIString it places no offset marker.
     */
    public boolean addCompressedString(String s)
    {
        boolean result = false;
        char chars[] = s.toCharArray();
        int i = 0;
        do
        {
            if(i!=0&&chars[i-1]=='\0')
            {
                result = true;
                break;
            }
            if(i==chars.length)
            {
                addData(shortChar('\0'), 6);
                result = true;
                break;
            }
            byte c = shortChar(chars[i]);
            if(!addData(c, 6))
                break;
            if(c==63)
                if(!addData(chars[i],8))
                    break;
            i++;
        }
        while(true);
        return result;
    }

    /**
     * Uses 5 bits per char and ends with code 31; see minimalChar for the mapping. Example: "Hi!"
     * writes 7, 8, 26, 31 and reads back as "hi ".
     */
    public boolean addMinimalString(String s)
    {
        boolean result = false;
        char chars[] = s.toCharArray();
        int i = 0;
        do
        {
            if(i!=0 && chars[i-1]=='\0')
            {
                result = true;
                break;
            }
            if(i==chars.length)
            {
                addData(minimalChar('\0'), 5);
                result = true;
                break;
            }
            byte c = minimalChar(chars[i]);
            if(!addData(c, 5))
                break;
            i++;
        }
        while(true);
        return result;
    }

    /**
     * Writes the class name as a compressed string, shortening Integer and String to "i" and "s"
     * and writing "null" for a null reference, then the payload; getObject reads the name first to
     * pick the decoder. The returned flag comes from the payload alone.
     */
    public boolean addObject(Object o)
    {
        boolean result = false;
        if(o==null)
        {
            addCompressedString("null");
            result = true;
        }
        else
        {
            // getClass gives the runtime class, so a subclass of ArrayList, HashMap or HashSet is
            // recorded under its own name and rebuilt as that subclass by getObjectOfClassName.
            String className = o.getClass().getName();
            if(className.equals("java.lang.Integer"))
                className = "i";
            else
            if(className.equals("java.lang.String"))
                className = "s";
            addCompressedString(className);
            result = addObjectOfClassName(o,className);
        }
        return result;
    }

    /**
     * Checks IBinarySerializable before the collection types, so a class that implements it and
     * also extends a collection uses its own serialize. Each branch reports false when the session
     * is no longer SERIALIZING afterwards.
     */
    public boolean addObjectOfClassName(Object o, String className)
    {
        boolean result=true;
        if(o instanceof IBinarySerializable)
        {
            IBinarySerializable binarySerializable = (IBinarySerializable)o;
            binarySerializable.serialize(this);
            if(_state!=SerializingState.SERIALIZING)
                result = false;
        }
        else if(o instanceof ArrayList)
        {
            ArrayList a = (ArrayList) o;
            // A collection stores its size in 31 unsigned bits and then every element through
            // addObject, each with its own class name, so element types may differ.
            addUnsignedDataBits(a.size(), 31);
            for(Object oAux : a)
                addObject(oAux);
            if(_state!=SerializingState.SERIALIZING)
                result = false;
        }
        else if(o instanceof HashMap)
        {
            HashMap dictionary = (HashMap) o;
            addUnsignedDataBits(dictionary.size(), 31);
            // Each key is followed directly by its value; the reader pulls them in the same
            // alternating order.
            for(Object oAux : dictionary.keySet())
            {
                addObject(oAux);
                addObject(dictionary.get(oAux));
            }
            if(_state!=SerializingState.SERIALIZING)
                result = false;
        }
        else if(o instanceof HashSet)
        {
            HashSet set = (HashSet) o;
            addUnsignedDataBits(set.size(), 31);
            for(Object oAux : set)
                addObject(oAux);
            if(_state!=SerializingState.SERIALIZING)
                result = false;
        }
        else if(o instanceof String)
        {
            String s = (String) o;
            if(_compressAllStrings)
                addCompressedString(s);
            else
                addASCIIString(s);
            if(_state!=SerializingState.SERIALIZING)
                result = false;
        }
        else if(o instanceof Integer)
        {
            Integer  i = (Integer)o;
            // 31 signed bits hold -1073741823..1073741823. Any other value is written as 31 ones
            // and reads back as -1.
            addSignedDataBits(i, 31);
            if(_state!=SerializingState.SERIALIZING)
                result = false;
        }
        else {
            System.out.println("#Error on binarySerializer: cannot serialize object of type "+className);
            result = false;
        }
        return result;
    }

    /**
     * Appends the given number of low bits of data, least significant first, by ORing into the
     * buffer, which relies on unwritten bytes being zero; fresh arrays and doubleSize provide
     * that. Per byte it writes as many bits as fit after startBit, then shifts data right by that
     * count. Example: at bit 5, writing 6 bits of 45 (101101) puts 101 into bits 5..7 of byte 0
     * and 101 into bits 0..2 of byte 1, leaving _bitIndex at 11.
     */
    public boolean addData(int data, int bits)
    {
        boolean result = false;
        if(_state!=SerializingState.SERIALIZING)
            return false;
        // Grows by doubling until the field fits; startSerializing allocates at least one byte, so
        // each doubling adds room.
        for(;_bitIndex+bits>_data.getCount()*8; _data.doubleSize());
        int startBit = 0;
        int fromInByte = _bitIndex/8;
        startBit = _bitIndex%8;
        int totalByteCount = (bits+startBit)/8+1;
        for(int i = fromInByte; i<fromInByte+totalByteCount&&bits>0&&i<_data.getCount(); i++)
        {
            startBit = _bitIndex%8;
            // maxBits is nonzero only when the field ends inside this byte; the mask then keeps
            // higher bits of data out of positions that later fields will fill.
            byte maxBits = (byte) ((bits+startBit)>=8 ? 0: bits);
            byte currentByte = (byte) data;
            if(maxBits>0)
                currentByte = (byte) (currentByte&((byte) (Math.pow(2D,maxBits)-1)));
            byte currentToWrite = (byte) (_data.getData()[i]|(currentByte<<startBit));
            _data.getData()[i] = currentToWrite;
            int deltaGot = Math.min(bits,8-startBit);
            bits -= deltaGot;
            _bitIndex += deltaGot;
            data = data>>>deltaGot;
        }
        result = true;
        return result;
    }

    /**
     * Trims the buffer to the bytes actually touched, rounding a partial byte up (13 bits give 2
     * bytes), ends the session and hands back the serializer's own SerializedData; unused bits of
     * the last byte stay zero.
     */
    public SerializedData finalizeSerializing()
    {
        SerializedData data = null;
        if(_state!=SerializingState.SERIALIZING)
            return null;
        else
        {
            int finalSize = _bitIndex%8>0 ? _bitIndex/8+1: _bitIndex/8;
            _data.resizeTo(finalSize);
            _state = SerializingState.DONE_SERIALIZING;
            data = _data;
            return data;
        }
    }

    public boolean finalizeSerializingToFilePath(String s)
    {
        if(_state==SerializingState.SERIALIZING)
        {
            int finalSize = _bitIndex%8>0 ? _bitIndex/8+1: _bitIndex/8;
            _data.resizeTo(finalSize);
            _state = SerializingState.DONE_SERIALIZING;
        }
        return false;
    }

    /**
     * Ends the session like finalizeSerializing but without trimming, so the returned buffer keeps
     * its doubled capacity with zero bytes after the data.
     */
    public SerializedData getData()
    {
        SerializedData data = null;
        if(_state!=SerializingState.SERIALIZING)
            return null;
        else
        {
            _state = SerializingState.DONE_SERIALIZING;
            data = _data;
            return data;
        }
    }

    /**
     * Reading starts at bit 0 of the given object, which becomes the buffer itself; the state
     * rules match startSerializing.
     */
    public boolean startDeserializingWith(SerializedData data)
    {
        boolean result = false;
        if(_state!=SerializingState.ERROR&&_state!=SerializingState.SERIALIZING&&_state!=SerializingState.DESERIALIZING&&data!=null)
        {
            _data = data;
            _bitIndex = 0;
            _state = SerializingState.DESERIALIZING;
            result = true;
        }
        return result;
    }

    public boolean startDeserializingWithFilePath(String s)
    {
        boolean result = false;
        if(_state!=SerializingState.ERROR&&_state!=SerializingState.SERIALIZING&&_state!=SerializingState.DESERIALIZING)
        {
            result = true;
        }
        return result;
    }

    /**
     * Mirror of addUnsignedData: reads the same width, and reads nothing and returns 0 when
     * maxValue is 0 or less.
     */
    public int getUnsignedDataMaxValue(int maxValue)
    {
        int result = 0;
        int bits = 0;
        if((bits = getMaxBitsForValue(maxValue))==0)
            result = 0;
        else
            result = getDataBits(bits);
        return result;
    }

    public int getUnsignedDataBits(int bits)
    {
        return getDataBits(bits);
    }

    /**
     * Mirror of addSignedDataMaxValue, reading the width plus one sign bit.
     */
    public int getSignedDataMaxValue(int maxValue)
    {
        int bits = 0;
        int result = 0;
        if((bits = getMaxBitsForValue(maxValue)+1)==0)
            result = 0;
        else
        {
            result = getSignedDataBits(bits);
        }
        return result;
    }

    /**
     * Sign-extends a two's-complement field of the given width. Example: 4 bits reading 1101 give
     * 13; the sign bit 8 is set, negBits is -1 - 15 = -16, and 13 | -16 = -3.
     */
    public int getSignedDataBits(int bits)
    {
        int result = getDataBits(bits);
        if((result&(int)Math.pow(2D,bits-1))>0)
        {
            int negBits = (-1)-(int)(Math.pow(2D,bits)-1);
            result |=negBits;
        }
        return result;
    }

    /**
     * Reads bytes until a zero byte, growing the buffer by doubling from 32 chars, and returns the
     * text without the terminator; returns null if a read fails, including running off the end
     * before a zero byte.
     */
    public String getASCIIString()
    {
        testAndGetOffset();
        int bufferSize = 32;
        char  buffer[] = new char[32];
        int i = 0;
        do
        {
            buffer[i] = (char) getDataBits(8);
            if(_state==SerializingState.ERROR)
                return null;
            if((++i)>=bufferSize)
            {
                bufferSize *= 2;
                char newBuffer[] = new char[bufferSize];
                for(int j = 0; j<i; j++)
                    newBuffer[j] = buffer[j];
                buffer = newBuffer;
            }
        }
        while(buffer[i-1]!='\0');
        return String.copyValueOf(buffer,0,i-1);
    }

    /**
     * Reads 6-bit codes until the NUL code 62; code 63 is followed by 8 raw bits holding the char.
     * Buffer growth and null on failure work as in getASCIIString.
     */
    public String getCompressedString()
    {
        int bufferSize = 32;
        char buffer[] = new char[bufferSize];
        int i = 0;
        do
        {
            byte c = (byte) getDataBits(6);
            if(_state==SerializingState.ERROR)
                return null;
            if(c==63)
                buffer[i] = (char) getDataBits(8);
            else
                buffer[i] = charFromShortChar(c);
            if((++i)>=bufferSize)
            {
                bufferSize = bufferSize*2;
                char newBuffer[] = new char[bufferSize];
                for(int j = 0; j<i; j++)
                    newBuffer[j] = buffer[j];
                buffer = newBuffer;
            }
        }
        while(buffer[i-1]!='\0');
        return String.copyValueOf(buffer,0,i-1);
    }

    /**
     * Reads 5-bit codes until code 31, mapping each through charFromMinimalChar.
     */
    public String getMinimalString()
    {
        int bufferSize = 32;
        char buffer[] = new char[bufferSize];
        int i = 0;
        do
        {
            byte  c = (byte) getDataBits(5);
            if(_state==SerializingState.ERROR)
                return null;
            buffer[i] = charFromMinimalChar(c);
            if((++i)>=bufferSize)
            {
                bufferSize *= 2;
                char newBuffer[] = new char[bufferSize];
                for(int j = 0; j<i; j++)
                    newBuffer[j] = buffer[j];
                buffer = newBuffer;
            }
        }
        while(buffer[i-1]!='\0');
        return String.copyValueOf(buffer,0,i-1);
    }

    /**
     * A failed read yields 0 and so false.
     */
    public boolean getBoolean()
    {
        byte c = (byte) getDataBits(1);
        if(c==1)
            return true;
        else
            return false;
    }

    /**
     * Reads the 32-bit IEEE 754 pattern written by addFloat and rebuilds the float through
     * ByteBuffer.
     */
    public float getFloat()
    {
        testAndGetOffset();
        int f = getDataBits(32);
        return ByteBuffer.allocate(4).putInt(f).getFloat(0);
    }

    /**
     * Fills bytes from index 7 down, so the first byte read, the least significant, lands last in
     * big-endian order before decoding. Returns 0 on a failed read.
     */
    public double getDouble()
    {
        testAndGetOffset();
        byte  bytes[] = new byte[8];
        for(int i = bytes.length-1; i>=0; i--)
        {
            bytes[i] = (byte)getDataBits(8);
            if(_state==SerializingState.ERROR)
                return 0;
        }
        return ByteBuffer.wrap(bytes).getDouble(0);
    }

    /**
     * Skips the rest of the current byte and returns those bits, or 0 when already aligned.
     * Example: at bit 13 it reads 3 bits, which give 7 after addOnesToNextFullByte.
     */
    public int getToNextByte()
    {
        int bitIndex = 0;
        if((bitIndex = (_bitIndex%8))==0)
            return 0;
        else
            return getDataBits(8-bitIndex);
    }

    /**
     * A failed name read gives a null name and so a null result, the same as the "null" marker.
     */
    public Object getObject()
    {
        String className = getCompressedString();
        return className==null||className.equals("null")?null:getObjectOfClassName(className);
    }

    /**
     * Strings and Integers are decoded inline; any other name must load, without class
     * initialization, to a type accepted by isDeserializableType, and is then built with its
     * no-argument constructor and filled from the stream. Load or construction failures print and
     * return null.
     */
    public Object getObjectOfClassName(String className)  {
        Object result = null;
        if(className.equals("s") || className.equals("java.lang.String")) {
            if(_compressAllStrings)
                result = getCompressedString();
            else
                result = getASCIIString();
        }
        else if(className.equals("i") || className.equals("java.lang.Integer")) {
            int i = getSignedDataBits(31);
            result = new Integer(i);
        }
        else {
            try {
                Class<?> type = Class.forName(className, false, BinarySerializer.class.getClassLoader());
                if (!isDeserializableType(type)) {
                    System.out.println("#Error cannot deserialize object of type: " + className);
                    return null;
                }
                result = type.newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                e.printStackTrace();
                return null;
            }

            if (result instanceof IBinarySerializable) {
                IBinarySerializable obj = (IBinarySerializable) result;
                // The value deserialize returns becomes the result, so an implementation may
                // return an instance other than the one just constructed.
                result = obj.deserialize(this);
            }
            else if (result instanceof ArrayList) {
                ArrayList array = (ArrayList) result;
                Object obj;
                // A length read past the end returns 0 and sets ERROR, so the loop adds nothing
                // and the empty list is returned.
                int length = getUnsignedDataBits(31);
                for(int i=0; i< length; i++)
                {
                    obj = getObject();
                    // A stored null element, key or value is kept. A read failure makes the whole
                    // collection read as null.
                    if (obj != null || _state != SerializingState.ERROR) {
                        array.add(obj);
                    }
                    else
                        return null;
                }
            }
            else if (result instanceof HashMap) {
                HashMap dictionary = (HashMap)result;
                Object key, value;
                int length = getUnsignedDataBits(31);
                for(int i=0; i< length; i++)
                {
                    key = getObject();
                    value = getObject();
                    if ((key != null && value != null) || _state != SerializingState.ERROR)
                        dictionary.put(key,value);
                    else
                        return null;
                }
            }
            else if (result instanceof HashSet) {
                HashSet set = (HashSet) result;
                Object obj;
                int length = getUnsignedDataBits(31);
                for(int i=0; i< length; i++)
                {
                    obj = getObject();
                    if (obj != null || _state != SerializingState.ERROR) {
                        set.add(obj);
                    }
                    else
                        return null;
                }
            }
            else
            {
                System.out.println("#Error cannot deserialize object of type: " + className);
                return null;
            }
        }
        return result;
    }

    /**
     * Limits reflective construction to IBinarySerializable and the three collection types,
     * subclasses included, so other names are rejected before any instance is created.
     */
    private boolean isDeserializableType(Class<?> type)
    {
        return IBinarySerializable.class.isAssignableFrom(type)
                || ArrayList.class.isAssignableFrom(type)
                || HashMap.class.isAssignableFrom(type)
                || HashSet.class.isAssignableFrom(type);
    }

    /**
     * Reads the given number of bits least significant first, mirroring addData, and returns them
     * unsigned in the low bits. Any call outside DESERIALIZING, or one that would pass the buffer
     * end, sets ERROR and returns 0, and ERROR persists because the start methods refuse it.
     * Example: at bit 5, reading 6 bits takes bits 5..7 of byte 0 as result bits 0..2 and bits
     * 0..2 of byte 1 as result bits 3..5.
     */
    public int getDataBits(int bits)
    {
        int result = 0;
        if(_state!=SerializingState.DESERIALIZING) {
            _state = SerializingState.ERROR;
            return 0;
        }
        if(_bitIndex+bits>_data.getCount()*8)
        {
            _state = SerializingState.ERROR;
            return 0;
        }
        int bitOffset = 0;
        int startBit = 0;
        int fromInByte = _bitIndex/8;
        startBit = _bitIndex%8;
        int totalByteCount = (bits+startBit)/8+1;
        for(int i = fromInByte; i<fromInByte+totalByteCount&&bits>0&&i<_data.getCount(); i++) {
            startBit = _bitIndex%8;
            int maxBits =  ((bits+startBit)>=8 ? 0: bits);
            int currentByte = _data.getData()[i]&0xFF;
            byte currentRead = (byte) (currentByte>>>startBit);
            if(maxBits>0)
                currentRead = (byte) (currentRead&((byte) (Math.pow(2D, maxBits)-1)));
            result |= (currentRead&0xFF)<<bitOffset;
            int deltaGot = Math.min(bits,8-startBit);
            bits -= deltaGot;
            bitOffset += deltaGot;
            _bitIndex += deltaGot;
        }
        // Ending exactly on the last bit moves to DONE_DESERIALIZING, so one more read after that
        // sets ERROR.
        if(_bitIndex==_data.getCount()*8) {
            _state = SerializingState.DONE_DESERIALIZING;
        }
        return result;
    }

    /**
     * True only when reads have consumed every bit of the buffer, padding in the last byte
     * included, so a reader may need getToNextByte first. Example: 13 bits written finalize to 2
     * bytes, leaving 3 bits after the 13 are read.
     */
    public boolean isDoneDeserializing()
    {
        return _state == SerializingState.DONE_DESERIALIZING;
    }
}
