// Backend replacement: the criteria and order mini-language of the app's list calls.
package io.cynodex.server;

import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

public class Criteria {

    /**
     * True when o matches every key of c: scalar = equality, [a, b] = IN, {"$like": "%x%"} =
     * case-insensitive LIKE, "$or": [..] and "$$assoc.x$$": {..} (some associated object matches).
     * extra resolves a key first (it may give a collection: any element counts), then o's public field.
     */
    public static boolean match(JsonElement c, Object o, BiFunction<Object, String, Object> extra) {
        if (c == null || !c.isJsonObject())
            return true;
        for (Map.Entry<String, JsonElement> e : c.getAsJsonObject().entrySet()) {
            String k = e.getKey();
            boolean any = false;
            if (k.equals("$or")) {
                for (JsonElement sub : e.getValue().getAsJsonArray())
                    any |= match(sub, o, extra);
            } else if (k.startsWith("$$assoc.")) {
                for (Object sub : (Collection<?>) value(o, k, extra))
                    any |= match(e.getValue(), sub, null);
            } else
                any = test(e.getValue(), value(o, k, extra));
            if (!any)
                return false;
        }
        return true;
    }

    static Object value(Object o, String k, BiFunction<Object, String, Object> extra) {
        Object v = extra == null ? null : extra.apply(o, k);
        if (v != null)
            return v;
        try {
            return o.getClass().getField(k).get(o);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static boolean test(JsonElement cond, Object val) {
        Collection<?> vals = val instanceof Collection ? (Collection<?>) val : Collections.singletonList(val);
        for (Object x : vals) {
            if (x == null)
                continue;
            if (cond.isJsonArray()) {
                for (JsonElement a : cond.getAsJsonArray())
                    if (same(a, x))
                        return true;
            } else if (cond.isJsonObject()) {
                JsonElement like = cond.getAsJsonObject().get("$like");
                if (like != null && like(String.valueOf(x), like.getAsString()))
                    return true;
            } else if (same(cond, x))
                return true;
        }
        return false;
    }

    private static boolean same(JsonElement a, Object x) {
        if (!a.isJsonPrimitive())
            return false;
        String s = a.getAsString(), t = String.valueOf(x);
        try {
            return Double.parseDouble(s) == Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return s.equalsIgnoreCase(t);
        }
    }

    public static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        String[] parts = pattern.split("%", -1);
        for (int i = 0; i < parts.length; i++)
            re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
                .matcher(s).matches();
    }

    /** Sorts by "<path tokens> <asc|desc>"; the last path token names the key. Empty: unchanged. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> void sort(List<T> list, String order, BiFunction<Object, String, Object> extra) {
        String[] t = order == null ? new String[0] : order.trim().split("\\s+");
        if (t.length == 0 || t[0].isEmpty())
            return;
        boolean dir = t[t.length - 1].matches("(?i)asc|desc");
        boolean desc = t[t.length - 1].equalsIgnoreCase("desc");
        String key = t[dir && t.length > 1 ? t.length - 2 : t.length - 1];
        Comparator<T> c = Comparator.comparing((T o) -> {
            Object v = value(o, key, extra);
            if (v instanceof Number)
                return ((Number) v).doubleValue();
            if (v instanceof Date)
                return ((Date) v).getTime();
            return v == null ? null : String.valueOf(v).toLowerCase();
        }, Comparator.<Comparable>nullsFirst(Comparator.naturalOrder()));
        list.sort(desc ? c.reversed() : c);
    }
}
