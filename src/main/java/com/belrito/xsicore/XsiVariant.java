package com.belrito.xsicore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Variant value exchanged between Java and native code.
 * Holds one of the following: null, an integer (long), a string, a list of values or a
 * property map (name to list of values).
 */
public class XsiVariant {
    /* Type of the object, could be on of the values described below */

    /** Subtype of null-values */
    public static final int TYPE_NULL = 0;
    /** Subtype of integer-values */
    public static final int TYPE_INTEGER = 1;
    /** Subtype of string values */
    public static final int TYPE_STRING = 2;
    /** Subtype for a list of values */
    public static final int TYPE_LIST = 3;
    /** Subtype for a keyed list of values */
    public static final int TYPE_PROPERTY_MAP = 4;

    /* Static exceptions */

    /** Represents error in the case if called functions is not a type of current object */
    public static class TypeException extends Exception{
        /**
         * Thrown by the getters when the stored type does not match the one asked for.
         */
        private static final long serialVersionUID = 1L;

        public TypeException (final String message) {
            super(message);
        }
    };

    static {
        // Runs once when the class loads and needs the native library to be loaded already, which
        // XsiManager's static block ensures.
        nativeInit();
    }

    private static native boolean nativeInit();

    /* Class constructors */

    public XsiVariant() {
        setNull();
    }

    public XsiVariant(final long val) {
        setInt(val);
    }

    public XsiVariant(final String val) {
        setString(val);
    }

    public XsiVariant(final List<XsiVariant> val) {
        setList(val);
    }

    public XsiVariant(final HashMap<String, List<XsiVariant> > val) {
        setPropertyMap(val);
    };

    /* Setters */

    public void setNull() {
        // Every setter sets m_type and clears the other fields, so only the field matching m_type
        // is ever meaningful; equals and hashCode rely on this.
        m_type = TYPE_NULL;
        m_intVal = 0;
        m_strVal = null;
        m_listVal = null;
        m_propMapVal = null;
    }

    public void setInt(final long val) {
        m_type = TYPE_INTEGER;
        m_intVal = val;
        m_strVal = null;
        m_listVal = null;
        m_propMapVal = null;
    }

    public void setString(final String val) {
        m_type = TYPE_STRING;
        m_strVal = val;
        m_intVal = 0;
        m_listVal = null;
        m_propMapVal = null;
    }

    public void setList(final List<XsiVariant> val) {
        m_type = TYPE_LIST;
        m_listVal = val;
        m_intVal = 0;
        m_strVal = null;
        m_propMapVal = null;
    }

    public void setPropertyMap(final HashMap<String, List<XsiVariant> > val) {
        m_type = TYPE_PROPERTY_MAP;
        m_propMapVal = val;
        m_intVal = 0;
        m_strVal = null;
        m_listVal = null;
    }

    /* Getters */
    public int getType() {
        return m_type;
    }

    /** If the value is a string, attempts to parse it as a long */
    public long getInt() throws TypeException {
        // A decimal string is accepted, for example "42" gives 42, while "4a" falls through and
        // throws TypeException.
        if (m_type == TYPE_STRING) {
            try {
                return Long.parseLong(m_strVal, 10);
            }
            catch (final NumberFormatException e) {
                // do nothing, just fall to exception on wrong type
            }
        }

        if (m_type != TYPE_INTEGER) {
            throw new TypeException("Wrong variant type");
        }
        return m_intVal;
    }

    public String getString() throws TypeException {
        if ((m_type != TYPE_STRING) && (m_type != TYPE_INTEGER)) {
            throw new TypeException("Wrong variant type");
        }
        // Integers are converted, for example 7 gives "7"; lists, maps and null values throw.
        return m_type == TYPE_STRING ? m_strVal : Long.toString(m_intVal);
    }

    public List<XsiVariant> getList() throws TypeException{
        if (m_type != TYPE_LIST) {
            throw new TypeException("Wrong variant type");
        }
        return m_listVal;
    }

    public HashMap<String, List<XsiVariant> > getPropertyMap() throws TypeException {
        if (m_type != TYPE_PROPERTY_MAP) {
            throw new TypeException("Wrong variant type");
        }
        return m_propMapVal;
    }

    /**
     *  Returns a subvalue by a path of any type.
     *  @see #getSubValue(String, int)
     * @param path       Path to follow
     * @return           sub value or null it there is nothing meaning the state of the object does not match the path
     */
    public XsiVariant getSubValue(final String path) {
        // A valueType of -1 accepts any result type.
        return getSubValue(path, -1);
    }

    /**
     * Returns the sub-value that matches the given path.
     * <p>
     * Path units are separated by "/" and are looked up in property maps. A unit may end with
     * "[index]" to select the value with that index, or with "*" to collect the values of all
     * entries into a list (only allowed when <b>valueType</b> is {@link #TYPE_LIST}). Without a
     * suffix the first value is used.
     * <p>
     * For an empty path the object itself is returned if <b>valueType</b> is <i>-1</i> or equal to its type.
     * @param path       unit separated path
     * @param valueType  expected type of the result, one of the TYPE_... values or <i>-1</i> for any type
     * @return           sub value or null if nothing matched the path
     */
    public XsiVariant getSubValue(final String path, final int valueType) {
        // Example path "calls/call[1]/id": take the second value under "calls", then its first
        // "call" entry, then "id". Every step except the last must be a property map.
        XsiVariant result = null;

        // Firstly handle an empty path situation
        if (null == path || path.isEmpty()) {
            // With an empty path the object itself is the result, but only when the expected type
            // matches or is -1.
            if ((valueType != -1) && (valueType != getType())) {
                // ensure we can just return type itself
                return result;
            }

            return this;
        }

        try {
            // Secondly we are expecting that we have a map in our hands to dig into it
            {
                final int type = getType();
                if (type != TYPE_PROPERTY_MAP) {
                    return result;
                }
            }

            boolean isListQuery = false;
            boolean success = true;

            // split the first unit of the path from the rest
            int pos = path.indexOf('/', 0);
            String key = pos == -1 ? path : path.substring(0, pos);
            final String parsedPath = pos == -1 ? "" : path.substring(pos + 1);
            int listIndex = 0;

            if ((null == key) || key.isEmpty()) {
                return result;
            }

            // Check whether key is a list query or has an index suffix
            {
              final char lastChar = key.charAt(key.length() - 1);

              if (lastChar == '*') {
                isListQuery = true;
                // MAX_VALUE lets the loop below visit every value under the key.
                listIndex = Integer.MAX_VALUE;
                // A "*" unit is only valid when a list is requested; otherwise the lookup returns
                // null.
                success = valueType == TYPE_LIST;
                key = key.substring(0, key.length() - 1);
              }
              else if (lastChar == ']') {
                  success = false;
                  pos = key.indexOf('[', 0);

                  if (pos != -1) {
                      final String strIndex = key.substring(pos + 1, key.length() - 1);
                      key = key.substring(0, pos);
                      try {
                          // A non-numeric index such as "a[x]" makes the lookup return null.
                          listIndex = Integer.parseInt(strIndex);
                          success = true;
                      }
                      catch (final NumberFormatException e) {
                          // no op here, just leave success = false
                      }
                  }
              }
              if (!success) {
                  return  result;
              }
            }

            // first try to find the key/value in our structure
            final HashMap<String, List<XsiVariant> > hashMap = getPropertyMap();
            final List<XsiVariant> values = hashMap == null ? null : hashMap.get(key);
            final List<XsiVariant> valueList = isListQuery ? new ArrayList<XsiVariant>() : null;

            if ((null == values) || values.isEmpty()) {
                return result;
            }

            // iterate through valid key-values
            for (int i = 0; i < values.size() && (isListQuery || i <= listIndex); ++i) {
                final XsiVariant currVal = values.get(i);
                if (isListQuery || i == listIndex) {
                    if (!isListQuery) {
                        // in this case we have only one value and can just return the value
                        return currVal.getSubValue(parsedPath, valueType);
                    }
                    
                    // List queries accept any sub-value type and skip entries where the rest of
                    // the path does not match.
                    final XsiVariant valRef = currVal.getSubValue(parsedPath, -1);

                    if (null != valRef) {
                        valueList.add(valRef);
                    }
                }
            }

            // A list query with no matches returns null rather than an empty list.
            if (isListQuery && !valueList.isEmpty()) {
                result = new XsiVariant(valueList);
            }
        }
        catch (final TypeException e) {
            // no op at this point
        }

        // by default we just return null result
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;

        if (this == obj) {
            return true;
        }

        if (obj instanceof XsiVariant) {
            final XsiVariant var = (XsiVariant) obj;
            // Values of different types are never equal, so an integer 5 does not equal the string
            // "5".
            if (getType() == var.getType()) {
                // do real comparison
                try {
                    switch (m_type) {
                        case TYPE_NULL:
                            result = true;
                        break;

                        case TYPE_INTEGER:
                            result = getInt() == var.getInt();
                        break;

                        case TYPE_STRING:
                            result = equals(getString(), var.getString());
                        break;

                        case TYPE_LIST:
                            // Lists and maps compare element by element through this equals, so
                            // nested variants are compared by value.
                            result = equals(getList(), var.getList());
                        break;

                        case TYPE_PROPERTY_MAP:
                            result = equals(getPropertyMap(), var.getPropertyMap());
                        break;
                    }
                }
                catch (TypeException e) {
                    // by default objects are not equal in the case of errors
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the type and only its active field, consistent with equals.
        int result = 17;

        result = 31 * result + m_type;
        switch (m_type) {
            case TYPE_INTEGER:
                result = 31 * result + Long.valueOf(m_intVal).hashCode();
            break;

            case TYPE_STRING:
                result = 31 * result + (m_strVal  != null ? m_strVal.hashCode() : 0);
            break;

            case TYPE_LIST:
                result = 31 * result + (m_listVal  != null ? m_listVal.hashCode() : 0);
            break;

            case TYPE_PROPERTY_MAP:
                result = 31 * result + (m_propMapVal  != null ? m_propMapVal.hashCode() : 0);
            break;
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        boolean first = true;

        result.append('(');
        switch (m_type) {
            case TYPE_NULL:
                result.append("Null");
            break;

            case TYPE_INTEGER:
                result.append("Integer/").append(m_intVal);
            break;

            case TYPE_STRING:
                result.append("String/").append(m_strVal);
            break;

            case TYPE_LIST:
                result.append("List/");
                for (final XsiVariant var : m_listVal) {
                    if (!first) {
                        result.append("; ");
                    }
                    result.append(var);
                    first = false;
                }
            break;

            case TYPE_PROPERTY_MAP:
                result.append("PropertyMap/");
                for (final Map.Entry<String, List<XsiVariant> > entry: m_propMapVal.entrySet()) {

                    for (final XsiVariant c_var: entry.getValue()) {
                        if (!first) {
                            result.append("; ");
                        }
                        result.append(entry.getKey()).append("=>");
                        result.append(c_var);
                        first  = false;
                    }
                }
            break;
            default:
                result.append("Invalid");
            break;
        }

        result.append(')');
        return result.toString();
    }

    // null-safe equality check
    static private boolean equals(final Object lhs, final Object rhs) {
        // Two nulls are equal; one null and one non-null are not.
        return lhs == rhs ? true : (lhs != null && rhs != null ? lhs.equals(rhs) : false);
    }

    // class members
    private int m_type;
    private long m_intVal;
    private String m_strVal;
    private List<XsiVariant> m_listVal;
    private HashMap<String, List<XsiVariant> > m_propMapVal;
}
