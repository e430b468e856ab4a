/*
 * Gson serializer that writes a List of Date as a JSON array of epoch-millisecond numbers, keeping
 * list order.
 */
package lorvavel.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class ListDateSerialize implements JsonSerializer<List<Date>> {
    @Override
    public JsonElement serialize(List<Date> src, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonArray result = new JsonArray();

        // Each entry becomes a bare number, which ListDateDeserialize turns back into a Date.
        for (Date date : src) {
            result.add(new JsonPrimitive(date.getTime()));
        }
        return result;
    }
}
