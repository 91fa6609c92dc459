/*
 * Before comparing, values are normalized: a referenced object becomes its pk, booleans and
 * true/false strings become 1 and 0, dates their milliseconds, and numbers and plain decimal
 * strings a BigDecimal, so 5L equals "5.0"; any other pair compares as strings. A null value
 * equals only null and fails every ordering test. like matches the whole string, case-sensitively,
 * with % as any run and _ as one character. An empty entry collection yields no values, so even !=
 * or not in fails on it. and and or append to this filter and return it.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's query filter, evaluated for real: =, !=, <, <=, >, >=, in,
 * not in, like, joined left to right with and/or. Dotted names follow references and entry rows;
 * a condition on an entry holds when a row matches.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[] { "and", filter });
        return this;
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[] { "or", filter });
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** Every property name this filter and its joined filters test. */
    public Set<String> getProperties() {
        Set<String> names = new LinkedHashSet<>();
        names.add(property);
        for (Object[] n : nested) {
            names.addAll(((QFilter) n[1]).getProperties());
        }
        return names;
    }

    /**
     * Whether the object matches. When row is given, names under entryKey are read from that row
     * instead of from any row of the object.
     */
    public boolean test(DynamicObject obj, String entryKey, DynamicObject row) {
        boolean result = testOwn(obj, entryKey, row);
        for (Object[] n : nested) {
            boolean other = ((QFilter) n[1]).test(obj, entryKey, row);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject obj, String entryKey, DynamicObject row) {
        List<Object> candidates = new ArrayList<>();
        if (row != null && entryKey != null && property.startsWith(entryKey + ".")) {
            collect(row, property.substring(entryKey.length() + 1).split("\\."), 0, candidates);
        } else {
            collect(obj, property.split("\\."), 0, candidates);
        }
        for (Object candidate : candidates) {
            if (matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    /** Values at the end of a dotted path; a collection on the way gives one value per row. */
    public static void collect(Object cur, String[] parts, int i, List<Object> out) {
        if (cur instanceof Collection) {
            for (Object row : (Collection<?>) cur) {
                collect(row, parts, i, out);
            }
            return;
        }
        if (i == parts.length) {
            out.add(cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String rest = String.join(".", Arrays.copyOfRange(parts, i, parts.length));
        if (obj.containsProperty(rest)) {
            collect(obj.get(rest), parts, parts.length, out);
            return;
        }
        collect(obj.get(parts[i]), parts, i + 1, out);
    }

    private boolean matches(Object actual) {
        switch (cp) {
        case "=":
            return equal(actual, value);
        case "!=":
        case "<>":
            return !equal(actual, value);
        case "in":
            return values().stream().anyMatch(v -> equal(actual, v));
        case "not in":
            return values().stream().noneMatch(v -> equal(actual, v));
        case "like":
            return actual != null && Pattern.compile(
                    Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                    Pattern.DOTALL).matcher(actual.toString()).matches();
        default:
            if (actual == null || value == null) {
                return false;
            }
            int c = compare(actual, value);
            return ("<".equals(cp) && c < 0) || ("<=".equals(cp) && c <= 0) || (">".equals(cp) && c > 0)
                    || (">=".equals(cp) && c >= 0);
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return new BigDecimal(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(s);
            }
            if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                return "true".equalsIgnoreCase(s) ? BigDecimal.ONE : BigDecimal.ZERO;
            }
        }
        return v;
    }

    private static boolean equal(Object a, Object b) {
        return compare(a, b) == 0 && (a == null) == (b == null);
    }

    private static int compare(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == y ? 0 : -1;
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        return x.toString().compareTo(y.toString());
    }
}
