/*
 * Gson serializer that writes a java.sql.Time as its epoch-millisecond number, the form
 * TimeDeserialize reads back.
 */
package lorvavel.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.sql.Time;

public class TimeSerialize implements JsonSerializer<Time> {

    @Override
    public JsonElement serialize(Time time, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(time.getTime());
    }
}
