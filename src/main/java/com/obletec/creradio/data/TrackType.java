/*
 * A TrackType is a category of track: a numeric id inherited from Entity plus a name. The class
 * converts these to and from JSON objects, arrays and strings for single items and lists, using
 * the inherited parse and getJSONObject plus its own name field. comparatorBySort puts id 0 ahead
 * of every other type and orders the rest by name. defaultTypes builds a fixed set with ids 0 to
 * 3.
 */
package com.obletec.creradio.data;

import com.obletec.utils.JSON;
import com.obletec.utils.data.Entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TrackType extends Entity
{
    public 	static Comparator<TrackType> comparatorBySort = new Comparator<TrackType>()
    {
        @Override
        public int compare(TrackType tt1, TrackType tt2)
        {
            // An id of 0 on the left sorts first and an id of 0 on the right sorts last; otherwise
            // names decide through String.compareTo, which compares code units and so is
            // case-sensitive. Example: ids 2, 0, 1 come out as 0 first, then 1 and 2 in name
            // order.
            return tt1.getId() == 0 ? -1 : (tt2.getId() == 0 ? 1 : tt1.getName().compareTo(tt2.getName()));
        }
    };


    protected String name;


    public TrackType()
    {
        super();
    }

    public TrackType(int id, String name)
    {
        this();
        setId(id);
        setName(name);
    }

    @Override
    public void parse(JSONObject jsonObject)
    {
        // Lets the base class read its own fields, such as the id, before this class adds the
        // name.
        super.parse(jsonObject);
        name = JSON.parseString(jsonObject, "name", "");
    }


    @Override
    public JSONObject getJSONObject()
    {
        JSONObject jsonObject = super.getJSONObject();

        try {
            jsonObject.put("name", name);
        }
        catch (JSONException e) {
            // A failed put returns null rather than a partial object, so callers must check for
            // null; getJSONArray and getJSONString do.
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Returns an empty array for a null or empty list, never null, and leaves out items whose
     * getJSONObject returned null.
     */
    public static JSONArray getJSONArray(List<TrackType> items)
    {
        JSONArray itemsJson = new JSONArray();

        if (items != null) {
            if (items.size() > 0) {
                for (TrackType item : items) {
                    JSONObject itemJson = item.getJSONObject();
                    if (itemJson != null) {
                        itemsJson.put(itemJson);
                    }
                }
            }
        }
        return itemsJson;
    }


    public String getJSONString()
    {
        String str = null;

        JSONObject itemJson = getJSONObject();
        if (itemJson != null) {
            str = itemJson.toString();
        }

        return str;
    }


    public static String getJSONString(List<TrackType> items)
    {
        String str = null;

        JSONArray itemsJson = getJSONArray(items);
        if (itemsJson != null) {
            str = itemsJson.toString();
        }

        return str;
    }


    /**
     * Returns null for a null or empty string and for text the tokenizer cannot parse, because the
     * JSONException is caught and ignored.
     */
    public static List<TrackType> parseItems(String jsonStr)
    {
        List<TrackType> items = null;

        if (jsonStr != null && jsonStr.length() != 0) {
            try {
                Object jsonObj = new JSONTokener(jsonStr).nextValue();
                items = parseItems(TrackType.class, jsonObj, null);
            }
            catch (JSONException e) {}
        }
        return items;
    }


    public static TrackType parseItem(String jsonStr)
    {
        TrackType item = null;

        if (jsonStr != null && jsonStr.length() != 0) {
            try {
                Object jsonObj = new JSONTokener(jsonStr).nextValue();
                // Only a top-level JSON object produces an item; an array or a bare value leaves
                // the result null.
                if (jsonObj instanceof JSONObject) {
                    item = new TrackType();
                    item.parse((JSONObject) jsonObj);
                }
            }
            catch (JSONException e) {}
        }
        return item;
    }


    public static List<TrackType> parseItems(Object json, String name)
    {
        return parseItems(TrackType.class, json, name);
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    /**
     * This overloads Object.equals rather than overriding it, so it runs only when the argument's
     * static type is TrackType. It matches on id alone and ignores the name.
     */
    public boolean equals(TrackType tt)
    {
        boolean isEquals = false;

        if ((tt != null) && (this.getId() == tt.getId())) {
            isEquals = true;
        }

        return isEquals;
    }

    /**
     * Builds a new list on each call, so callers may change it; id 0 is the type that
     * comparatorBySort places first.
     */
    public static List<TrackType> defaultTypes()
    {
        List<TrackType> types = new ArrayList<TrackType>();

        types.add(new TrackType(0, "Новости"));
        types.add(new TrackType(1, "Отклики отрасли"));
        types.add(new TrackType(2, "Поговорим"));
        types.add(new TrackType(3, "Точка зрения"));

        return types;
    }
}
