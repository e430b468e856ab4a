/*
 * Gson hook that turns a JSON number of milliseconds since the epoch into a Date.
 */
package lorvavel.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads the epoch milliseconds DateSerialize writes back into a Date; JSON null gives null.
 */
public class DateDeserialize implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull())
            return null;
        // A value that is not a number throws from getAsLong instead of giving null.
        return new Date(json.getAsLong());
    }
}
