/*
 * Growable byte buffer serving as BinarySerializer's storage, with _count equal to the array
 * length once an array is set. resizeTo copies as many leading bytes as fit, so it can truncate or
 * grow with zero fill, while increaseSizeTo and doubleSize only grow; doubleSize leaves an empty
 * buffer at zero bytes.
 */
package com.daltabex.pdg2.serialization;

public class SerializedData {
    private byte[] _data;
    private int _count;

    public SerializedData() {
        _data = null;
        _count = 0;
    }

    public SerializedData(byte[] data)
    {
        _data = data;
        _count = data.length;
    }

    public void allocateDataBytes(int count)
    {
        _data = new byte[count];
        _count = count;
    }

    /**
     * Shows each byte with its least significant bit first, the order in which BinarySerializer
     * fills bits, with bytes separated by spaces.
     */
    public String bitString()
    {
        StringBuilder result = new StringBuilder();
        for(int i = 0; i<_count; i++)
        {
            for(int j = 0; j<8; j++)
            {
                byte bitCheck = (byte) (1<<j);
                if((_data[i]&bitCheck)!=0)
                    result.append("1");
                else
                    result.append("0");
            }
            if(i<_count-1)
                result.append(" ");
        }
        return result.toString();
    }

    public void doubleSize()
    {
        increaseSizeTo(_count*2);
    }

    public void increaseSizeTo(int newSize)
    {
        if(newSize>_count)
            resizeTo(newSize);
    }

    public void resizeTo(int newSize)
    {
        byte newData[] = new byte[newSize];
        int i = 0;
        for(;i<newSize&&i<_count; i++)
            newData[i] = _data[i];
        _data = newData;
        _count = newSize;
    }

    public int getCount() {
        return _count;
    }

    public byte[] getData() {
        return _data;
    }
}
