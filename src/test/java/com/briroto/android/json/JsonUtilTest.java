package com.briroto.android.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.core.GJson;
import com.briroto.android.sync.JsonValue;

import org.junit.Test;

public class JsonUtilTest {

    @Test(timeout = 5000)
    public void parsesNestedTreeAndWritesItBack() {
        GJson root = JsonUtil.parse("{\"list\": [1, {\"deep\": [\"x\"]}, [2]], \"obj\": {\"k\": \"v\"}, \"n\": 3}");
        assertTrue(root.isObjectValue());
        assertEquals(3, root.size());
        GJson list = root.getObject("list");
        assertTrue(list.isArray());
        assertEquals(3, list.size());
        assertEquals(1, list.getLong(0));
        assertEquals("x", list.getObjectAt(1).getObject("deep").getString(0));
        assertEquals(2, list.getObjectAt(2).getLong(0));
        assertEquals("v", root.getObject("obj").getString("k"));
        assertEquals(3, root.getLong("n"));

        assertEquals("[1,{\"deep\":[\"x\"]},[2]]", JsonUtil.serialize(list));
        String text = JsonUtil.serialize(root);
        assertEquals(text, JsonUtil.serialize(JsonUtil.parse(text)));
    }

    @Test(timeout = 5000)
    public void decodesAndReencodesEscapes() {
        GJson root = JsonUtil.parse("[\"q\\\"b\\\\s\\/n\\nt\\tu\\u00e9\", \"\"]");
        assertEquals("q\"b\\s/n\nt\tu\u00e9", root.getString(0));
        assertEquals("", root.getString(1));
        assertEquals("[\"q\\\"b\\\\s/n\\nt\\tu\u00e9\",\"\"]", JsonUtil.serialize(root));

        GJson obj = new JsonValue(2);
        obj.put("a\"b", "\u0001");
        assertEquals("{\"a\\\"b\":\"\\u0001\"}", JsonUtil.serialize(obj));
    }

    @Test(timeout = 5000)
    public void readsNumbersBooleansAndNull() {
        GJson root = JsonUtil.parse("[-12, 3.5e2, 0.25, 1E-2, true, false, null]");
        assertTrue(root.getObjectAt(0).isLongValue());
        assertEquals(-12, root.getLong(0));
        assertTrue(root.getObjectAt(1).isNumberValue());
        assertEquals(350.0, root.getDouble(1), 0);
        assertEquals(0.25, root.getDouble(2), 0);
        assertEquals(0.01, root.getDouble(3), 0);
        assertTrue(root.getObjectAt(4).isBooleanValue());
        assertTrue(root.getObjectAt(4).getBool());
        assertFalse(root.getObjectAt(5).getBool());
        assertTrue(root.getObjectAt(6).isNullValue());
        assertFalse(root.getObjectAt(6).isStringValue());
        assertEquals("[-12,350.0,0.25,0.01,true,false,null]", JsonUtil.serialize(root));
    }

    @Test
    public void writesNonFiniteNumbersAsNull() {
        GJson arr = new JsonValue(1);
        arr.pushDouble(Double.POSITIVE_INFINITY);
        arr.pushDouble(Double.NEGATIVE_INFINITY);
        arr.pushDouble(Double.NaN);
        assertEquals("[null,null,null]", JsonUtil.serialize(arr));
    }

    @Test(timeout = 5000)
    public void parsesEmptyContainers() {
        assertEquals(0, JsonUtil.parse("[ ]").size());
        assertTrue(JsonUtil.parse(" { } ").isObjectValue());
        assertEquals("[[],{}]", JsonUtil.serialize(JsonUtil.parse("[[ ], {}]")));
        GJson root = JsonUtil.parse("{\"a\": [], \"b\": {}}");
        assertTrue(root.getObject("a").isArray());
        assertEquals(0, root.getObject("b").size());
    }

    @Test(timeout = 5000)
    public void badInputFailsCleanly() {
        String[] bad = { "", "{\"a\" 1}", "{\"a\":}", "[1, 2", "[1,]", "[1 2]", "{\"a\":1", "[\"open",
                         "[tru]", "[-]", "[1.]", "{1:2}", "@", "[\"\\u12\"]" };
        for (String text : bad) {
            assertNull(text, JsonUtil.parse(text));
        }
    }

    /**
     * A listener hands a nested object to its own tree builder at a reset depth, as the batch
     * response parser does, and gets the events back once that object has closed.
     */
    @Test(timeout = 5000)
    public void nestedBuilderPopsItselfAndReturnsControl() {
        final JsonParser parser = new JsonParserImpl();
        final JsonTreeBuilder[] sub = new JsonTreeBuilder[1];
        final StringBuilder seen = new StringBuilder();
        parser.push(new JsonListenerAdapter() {
            @Override
            public boolean startObject(int depth) {
                if (2 == depth) {
                    sub[0] = new JsonTreeBuilder(parser, 1);
                    sub[0].startObject(1);
                    parser.push(sub[0], 1);
                }
                return true;
            }

            @Override
            public boolean key(int depth, String key) {
                seen.append(depth).append(key).append(' ');
                return true;
            }
        });
        assertTrue(parser.parse("{\"a\": {\"x\": {\"y\": 1}}, \"b\": 2}"));
        assertEquals("1a 1b ", seen.toString());
        assertEquals(1, sub[0].root().getObject("x").getLong("y"));
    }

    @Test(timeout = 5000)
    public void cancellingListenerStopsEvents() {
        JsonParser parser = new JsonParserImpl();
        final int[] values = new int[1];
        parser.push(new JsonListenerAdapter() {
            @Override
            public boolean value(int depth, JsonToken token) {
                return ++values[0] < 2;
            }
        });
        assertTrue(parser.parse("[1, 2, 3, 4]"));
        assertEquals(2, values[0]);
    }

    @Test(timeout = 5000)
    public void anObjectCutOffAfterAMemberIsStillEnded() {
        JsonParser parser = new JsonParserImpl();
        final StringBuilder seen = new StringBuilder();
        parser.push(new JsonListenerAdapter() {
            @Override
            public boolean startObject(int depth) {
                seen.append('{').append(depth);
                return true;
            }

            @Override
            public boolean endObject(int depth) {
                seen.append('}').append(depth);
                return true;
            }
        });
        assertFalse(parser.parse("{\"a\": {\"b\": 1,"));
        assertEquals("{1{2}2}1", seen.toString());
    }
}
