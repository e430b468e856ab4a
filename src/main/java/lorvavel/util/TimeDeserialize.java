/*
 * Gson deserializer that turns an epoch-millisecond number into a java.sql.Time, the form
 * TimeSerialize writes.
 */
package lorvavel.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.sql.Time;

public class TimeDeserialize implements JsonDeserializer<Time> {

    @Override
    public Time deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        Time time = null;
        // A null element yields a null Time rather than an exception.
        if (jsonElement != null)
            time = new Time(jsonElement.getAsLong());
        return time;
    }
}
