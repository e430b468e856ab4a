/*
 * Gson deserializer that rebuilds a List of Date from a JSON array of epoch-millisecond numbers,
 * the form ListDateSerialize writes.
 */
package lorvavel.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListDateDeserialize implements JsonDeserializer<List<Date>> {
    @Override
    public List<Date> deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        List<Date> items = new ArrayList<Date>();
        // getAsJsonArray throws IllegalStateException when the element is not an array, and each
        // entry must read as a long.
        JsonArray values = json.getAsJsonArray();

        if(values == null)
            return items;

        for (int i = 0; i < values.size(); i++) {
            items.add(new Date(values.get(i).getAsLong()));
        }
        return items;
    }
}
