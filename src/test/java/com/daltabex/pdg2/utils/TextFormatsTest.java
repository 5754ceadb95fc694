/*
 * Checks two standalone text tools. Base64 must decode its own output for every length from 0 to
 * 7, with and without padding. SimpleXMLParser is driven through parse(), which records each
 * listener callback as a line ending with the result, so the expected lists pin the exact order of
 * the calls. Comments, self-closing tags, attribute maps and an abort from inside a callback are
 * each covered.
 */
package com.daltabex.pdg2.utils;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Base64 and SimpleXMLParser, which need no game. */
public class TextFormatsTest
{
    @Test
    public void base64DecodesWhatEncodeWrote()
    {
        // Lengths 0 to 7 give every remainder modulo 3 more than once, so every padding case is
        // covered.
        for(int n = 0; n <= 7; n++)
        {
            byte[] data = new byte[n];
            for(int i = 0; i < n; i++)
                data[i] = (byte) (i * 97 + 1);
            assertArrayEquals(n + " padded", data, Base64.decode(Base64.encode(data, true)));
            assertArrayEquals(n + " unpadded", data, Base64.decode(Base64.encode(data, false)));
        }
    }

    /** Parses the xml and returns the listener's calls, one line each. */
    private static List<String> parse(String xml, String abortAt)
    {
        List<String> calls = new ArrayList<>();
        SimpleXMLParser parser = new SimpleXMLParser(xml);
        parser.setListener(new IXMLParserListener()
        {
            public void elementStarted(SimpleXMLParser sender, String tag, HashMap<String, String> attributes)
            {
                calls.add("start " + tag + " " + attributes);
                // Stops the parser from inside the callback, as a real listener would do to stop
                // reading.
                if(tag.equals(abortAt))
                    sender.abortParsing();
            }

            public void charactersFound(SimpleXMLParser sender, String characters)
            {
                calls.add("text " + characters);
            }

            public void elementEnded(SimpleXMLParser sender, String tag)
            {
                calls.add("end " + tag);
            }

            public void errorOccured(SimpleXMLParser sender, String errorMessage)
            {
                calls.add("error " + errorMessage);
            }
        });
        calls.add("result " + parser.parse());
        return calls;
    }

    @Test
    public void xmlCommentsSelfClosingTagsAndAbort()
    {
        // The > inside the comment does not end it. A tag without attributes reports a null map.
        assertEquals(List.of("start a null", "text x", "end a", "result true"), parse("<a><!-- 1 > 0 -->x</a>", null));
        // A self-closing tag reports both start and end. A self-closing tag without attributes
        // reports an empty map, not null.
        assertEquals(List.of("start a {k=v}", "end a", "start b {}", "end b", "result true"), parse("<a k=\"v\"/><b/>", null));
        // After the abort at a, neither b nor any end tag is reported. The parser reports the
        // abort and the unclosed elements, and parse returns false.
        assertEquals(List.of("start r null", "start a null", "error User aborted parsing", "error All elements were not closed", "result false"),
                parse("<r><a><b/></a></r>", "a"));
    }
}
