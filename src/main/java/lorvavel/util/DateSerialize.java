/*
 * Gson serializer that writes a Date as its epoch-millisecond number.
 */
package lorvavel.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateSerialize implements JsonSerializer<Date> {

    @Override
    public JsonElement serialize(Date mdate, Type type, JsonSerializationContext jsonSerializationContext) {

        // A null date throws NullPointerException on getTime, which is caught here so the field is
        // written as JSON null instead.
        try {
            return new JsonPrimitive(mdate.getTime());
        } catch (Exception exception) {
            return JsonNull.INSTANCE;
        }

    }
}
