/*
 * Tests MessageFilter selectors against the property dictionary built by props(), covering
 * comparisons, LIKE, IN, BETWEEN, IS NULL, boolean logic, arithmetic, EVENTDATA references and the
 * errors raised by malformed input. matches() parses a selector, builds the filter and tests it
 * against a freshly built props(), so no test affects another. The last two tests check a round
 * trip through the PrimitiveType streams and the result EventFactory's proxy factory gives for an
 * unknown id.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zallador.um.modules.event.Event;
import com.zallador.um.modules.event.EventFactory;
import com.zallador.um.modules.io.PrimitiveTypeInputStream;
import com.zallador.um.modules.io.PrimitiveTypeOutputStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class fFilterTest
{
    private static fEventDictionary props()
    {
        // A nested dictionary, reached by dotted names such as teacher.name.
        fEventDictionary teacher = new fEventDictionary();
        teacher.put("name", "Person2");
        // Values cover String, Double, Integer, Boolean, a boolean array and a nested dictionary;
        // a, b and c feed the precedence tests.
        fEventDictionary d = new fEventDictionary();
        d.put("colour", "red");
        d.put("price", 12.5);
        d.put("cost", 7.25);
        d.put("qty", 15);
        d.put("code", "a_b");
        d.put("flag", true);
        // An array property does not equal a boolean literal: flags <> TRUE holds and flags = TRUE
        // fails.
        d.put("flags", new boolean[] {false, false});
        d.put("a", 1);
        d.put("b", 0);
        d.put("c", 0);
        d.put("teacher", teacher);
        return d;
    }

    private static boolean matches(String selector) throws ParseException
    {
        // A ParseException from createFilter propagates to the caller.
        return new MessageFilter(selector).createFilter().isMatch(props());
    }

    @Test
    void selectorMatchesAndRejectsProperties() throws ParseException
    {
        assertTrue(matches("colour = 'red' AND price > 10"));
        assertFalse(matches("colour = 'red' AND price > 20"));
        // An empty selector matches everything.
        assertTrue(matches(""));
        // Lower-case or acts as OR.
        assertTrue(matches("teacher.name = 'Person2' or teacher.name ='Person4'"));
    }

    @Test
    void malformedSelectorsRaiseParseException()
    {
        // In order: missing operand, doubled operator, non-string LIKE pattern, unclosed quote,
        // bare NOT, empty IN list, incomplete BETWEEN, arithmetic on a string, ordering on a
        // boolean, unknown EVENTDATA member, two tests with no operator between them, and a
        // malformed number.
        for (String bad : new String[] {"colour = ", "price >> 3", "code LIKE 5", "colour = 'open", "NOT", "qty IN ()",
                "qty BETWEEN 1", "price + 'x' > 1", "flag < TRUE", "EVENTDATA.NOPE = 1", "a = 1 b = 2", "12abc = 1"})
        {
            // The selector is passed as the failure message, so a failure shows which string was
            // accepted.
            assertThrows(ParseException.class, () -> new MessageFilter(bad).createFilter(), bad);
        }
        // Of the two readings of a bracket, the error is the one that got furthest.
        ParseException e = assertThrows(ParseException.class, () -> new MessageFilter("(a = 1").createFilter());
        // '(a = 1' has six characters, so position 6 is just past its end, where the ')' is
        // missing.
        assertTrue(e.getMessage().startsWith("Expected ')' at position 6"), e.getMessage());
    }

    @Test
    void comparisonsConvertNumbersAndMirrorLiterals() throws ParseException
    {
        assertTrue(matches("qty = 15"));             // Integer property against a Long literal
        assertTrue(matches("price >= 12.5"));
        assertTrue(matches("10 < price"));           // literal on the left
        // colour is red, so <> with the literal on the left is false.
        assertFalse(matches("'red' <> colour"));
        assertTrue(matches("price > cost"));         // property against property
        // Strings compare in order, and red sorts before s.
        assertTrue(matches("colour < 's'"));
        // A bare boolean property or literal is a complete condition.
        assertTrue(matches("flag") && matches("flag = TRUE") && !matches("flag <> TRUE") && matches("TRUE"));
        assertTrue(matches("flags <> TRUE") && !matches("flags = TRUE"));
        // Built directly rather than through the parser, and matched with tag "3" and no event
        // data.
        assertTrue(new fEventStringRule("colour", "'RED'", 10, true, false).isMatch("3", props(), null), "ignoring case");
    }

    @Test
    void likeInBetweenAndNull() throws ParseException
    {
        // _ matches one character and % any run, so r_d% matches red, while r_%x requires a final
        // x.
        assertTrue(matches("colour LIKE 'r_d%'"));
        assertFalse(matches("colour LIKE 'r_%x'"));
        assertTrue(matches("colour NOT LIKE 'b%'"));
        // The Java literal holds one backslash, declared as the escape, so \_ matches a literal
        // underscore in a_b.
        assertTrue(matches("code LIKE 'a\\_b' ESCAPE '\\'"));
        // False whether or not the backslash escapes, because red contains neither a backslash nor
        // an underscore.
        assertFalse(matches("colour LIKE 'r\\_d'"));
        assertTrue(matches("colour IN ('blue', 'red')"));
        assertFalse(matches("colour NOT IN ('blue', 'red')"));
        assertTrue(matches("qty IN (14, 15)"));
        assertTrue(matches("qty BETWEEN 10 AND 20"));
        assertFalse(matches("qty NOT BETWEEN 10 AND 20"));
        // 15 is outside 16 to 20.
        assertTrue(matches("qty NOT BETWEEN 16 AND 20"));
        assertTrue(matches("missing IS NULL") && matches("colour IS NOT NULL") && !matches("colour IS NULL"));
    }

    @Test
    void logicFollowsPrecedenceAndNotPushesDown() throws ParseException
    {
        // AND binds tighter, giving a = 1 OR (b = 2 AND c = 3), which is true because a is 1.
        assertTrue(matches("a = 1 OR b = 2 AND c = 3"));
        // With the brackets, c = 3 is false and decides the result.
        assertFalse(matches("(a = 1 OR b = 2) AND c = 3"));
        assertFalse(matches("NOT (a = 1 OR b = 2)"));
        // NOT (false OR false) is true, and not c <> 0 is true because c is 0.
        assertTrue(matches("NOT (a = 2 OR b = 2) and not c <> 0"));
        // A test on a missing property fails, negated or not.
        assertFalse(matches("missing = 1"));
        assertFalse(matches("NOT missing = 1"));
    }

    @Test
    void arithmeticAndEventData() throws ParseException
    {
        // 12.5 x 2 - 5 = 20, which is greater than 19.5 but not greater than 20.
        assertTrue(matches("price * 2 - 5 > 19.5"));
        assertFalse(matches("price * 2 - 5 > 20"));
        // (15 + 5) / 2 = 10.
        assertTrue(matches("(qty + 5) / 2 = 10"));
        // -15 < -14.
        assertTrue(matches("-qty < -14"));

        // The test expects a match on the first 8 bytes, with the trailing bytes ignored; the
        // second check changes byte 7 and fails.
        fEventRule data = rule("EVENTDATA.AS-STRING(0, 8) = 'data2702'");
        assertTrue(data.isMatch("3", props(), "data2702xyz".getBytes(StandardCharsets.UTF_8)));
        assertFalse(data.isMatch("3", props(), "data2703xyz".getBytes(StandardCharsets.UTF_8)));
        // Compares the tag passed to isMatch, so "33" fails against '3'.
        fEventRule tag = rule("EVENTDATA.TAG = '3'");
        assertTrue(tag.isMatch("3", props(), null));
        assertFalse(tag.isMatch("33", props(), null));
    }

    @Test
    void quotedStringsUnescapeEveryDoubledQuoteAndLikeFindsOverlaps() throws ParseException
    {
        // q holds it's 'x', qq holds two quote characters in a row, and s holds aaayx.
        fEventDictionary d = new fEventDictionary();
        d.put("q", "it's 'x'");
        d.put("qq", "a''b");
        d.put("s", "aaayx");
        // Inside a literal each '' is one quote, so 'a''''b' is a''b; %aa_x% only matches aaayx
        // from index 1 (aayx), since from index 0 the x would fall on the y.
        for (String sel : new String[] {"q = 'it''s ''x'''", "q IN ('y', 'it''s ''x''')", "qq = 'a''''b'", "s LIKE '%aa_x%'"})
        {
            assertTrue(new MessageFilter(sel).createFilter().isMatch(d), sel);
        }
    }

    private static fEventRule rule(String selector) throws ParseException
    {
        // For these single-condition selectors, the first rule is the whole test.
        return (fEventRule) new MessageFilter(selector).createFilter().getRules().elementAt(0).getRule();
    }

    @Test
    void primitiveStreamsRoundTrip() throws Exception
    {
        // Writes one value of each primitive kind, then reads them back in the same order through
        // an fEventInputStream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrimitiveTypeOutputStream out = new PrimitiveTypeOutputStream(bytes);
        out.writeBoolean(true);
        // 0xF0 and 0xFFFE are read back unsigned, as 240 and 65534 rather than negatives.
        out.writeByte(0xF0);
        out.writeShort(0xFFFE);
        out.writeChar('z');
        out.writeLong(-5L);
        out.writeDouble(2.5);
        // A non-ASCII character, so the UTF form has more bytes than characters.
        out.writeUTF("héllo");
        out.write(7);
        out.write(new byte[] {1, 2, 3});
        out.flush();

        PrimitiveTypeInputStream in = new PrimitiveTypeInputStream(new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(in.readBoolean());
        assertEquals(0xF0, in.readUnsignedByte());
        assertEquals(0xFFFE, in.readUnsignedShort());
        assertEquals('z', in.readChar());
        assertEquals(-5L, in.readLong());
        assertEquals(2.5, in.readDouble());
        assertEquals("héllo", in.readUTF());
        assertEquals(7, in.readByte());
        byte[] tail = new byte[3];
        in.readFully(tail);
        assertArrayEquals(new byte[] {1, 2, 3}, tail);
        // A read past the last byte throws EOFException.
        assertThrows(java.io.EOFException.class, () -> in.readFully(new byte[1]));
    }

    @Test
    void eventFactorySkipsUnknownIds()
    {
        // A factory that knows no event ids.
        EventFactory factory = new EventFactory()
        {
            public Event getEvent(int aID)
            {
                return null;
            }
        };
        // The proxy factory passes the null through instead of throwing.
        assertNull(factory.getProxyFactory().getEvent(99));
    }
}
