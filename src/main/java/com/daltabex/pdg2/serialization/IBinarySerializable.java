/*
 * Callback pair letting a class write and read its own fields through BinarySerializer.
 */
package com.daltabex.pdg2.serialization;

public interface IBinarySerializable {
    void serialize(BinarySerializer serializer);
    IBinarySerializable deserialize(BinarySerializer serializer);
}
