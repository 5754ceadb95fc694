/*
 * Round-trips values through BinarySerializer. Each test writes with the shared writer, and
 * reader() then hands the finished output to a second serializer. The reads must follow the writes
 * in the same order and use the matching get call for each add.
 */
package com.daltabex.pdg2.serialization;

import static org.junit.Assert.*;

import com.daltabex.pdg2.typeobjects.Course;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/** Values written by BinarySerializer and read back by a second one, as the save file and map links do. */
public class BinarySerializerTest
{
    private final BinarySerializer writer = new BinarySerializer();

    /**
     * Call only after the last write: the reader gets the writer's output as finalized at this
     * point. The test fails here if startDeserializingWith rejects that output.
     */
    private BinarySerializer reader()
    {
        BinarySerializer reader = new BinarySerializer();
        assertTrue(reader.startDeserializingWith(writer.finalizeSerializing()));
        return reader;
    }

    @Test
    public void signedMaxValuesAndLatinCharsReadBack()
    {
        writer.startSerializing();
        // max takes 1, 3, 7, 15 (each is max * 2 + 1), and each is passed as both arguments. The
        // read loop must pass the same max back to get it out.
        for(int max = 1; max <= 15; max = max * 2 + 1)
            writer.addSignedDataMaxValue(max, max);
        // The accented letters check that characters outside plain ASCII survive the compressed
        // string form.
        writer.addCompressedString("Café Zoë");
        BinarySerializer reader = reader();
        for(int max = 1; max <= 15; max = max * 2 + 1)
            assertEquals(max, reader.getSignedDataMaxValue(max));
        assertEquals("Café Zoë", reader.getCompressedString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void nullEntriesAndCourseWithoutHolesKeepTheRestReadable()
    {
        writer.startSerializing();
        // A null inside a list, a null map value, a null set element and a course with no holes
        // must each read back without shifting what follows them.
        writer.addObject(new ArrayList<>(Arrays.asList("a", null, "b")));
        HashMap<String, Integer> map = new HashMap<>();
        map.put("k", null);
        writer.addObject(map);
        writer.addObject(new HashSet<>(Arrays.asList(null, 5)));
        Course course = new Course();
        course.name = "Empty";
        writer.addObject(course);
        // Eight plain bits after the objects read back as 42 only if every object before them
        // consumed exactly the bits it wrote.
        writer.addUnsignedDataBits(42, 8);
        BinarySerializer reader = reader();
        assertEquals(Arrays.asList("a", null, "b"), reader.getObject());
        assertEquals(map, reader.getObject());
        assertEquals(new HashSet<>(Arrays.asList(null, 5)), reader.getObject());
        Course read = (Course) reader.getObject();
        assertEquals("Empty", read.name);
        assertEquals(0, read.getHoleCount());
        assertEquals(42, reader.getUnsignedDataBits(8));
    }
}
