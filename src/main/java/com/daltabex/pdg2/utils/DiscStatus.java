/*
 * Packs a disc's id and health into a binary message: a 4-bit message type of 0, a 14-bit id (0 to
 * 16383), then a float. deserialize reads the fields back in the same order and discards the type.
 */
package com.daltabex.pdg2.utils;

import com.daltabex.pdg2.serialization.BinarySerializer;
import com.daltabex.pdg2.serialization.IBinarySerializable;

public class DiscStatus implements IBinarySerializable 
{
	int id;
	float health;
	
	@Override
	public void serialize(BinarySerializer writer)
	{
		writer.addUnsignedDataBits(0, 4);		// Message type
		writer.addUnsignedDataBits(id, 14);		// Disc id
		writer.addFloat(health);
	}

	@Override
	public IBinarySerializable deserialize(BinarySerializer reader)
	{
		reader.getUnsignedDataBits(4); // Message type
		id = reader.getUnsignedDataBits(14); // Disc id
		health = reader.getFloat();
		return this;
	}

}
