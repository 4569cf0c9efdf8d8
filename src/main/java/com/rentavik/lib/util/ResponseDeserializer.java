/*
 * Turns a JSON response into a ResponseObject wrapping plain Java values: objects become HashMaps,
 * arrays become Object[], strings, numbers and booleans stay as String, Number and Boolean, and
 * JSON null becomes null. A private Gson instance routes every Object-typed value through
 * deserialize(), which recurses into children itself.
 */
package com.rentavik.lib.util;

import com.rentavik.lib.network.ResponseObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Deserializes JSON recursively into maps, object arrays and primitive values.
 */
final class ResponseDeserializer implements JsonDeserializer<Object> {

	/**
	 * Registering for Object.class is what makes fromJson(json, Object.class) call deserialize for
	 * the root element.
	 */
	private static final Gson GENERAL_GSON = (new GsonBuilder())
			.registerTypeAdapter(Object.class, new ResponseDeserializer())
			.serializeNulls()
			.create();

	private ResponseDeserializer() { }

	@SuppressWarnings("unchecked")
	static ResponseObject fromJson(final String json) {
		// The cast expects a JSON object at the root; a root array would come back as Object[] and
		// fail the cast.
		final Map<String, Object> responseAsMap = (Map<String, Object>)GENERAL_GSON.fromJson(json, Object.class);
		return new ResponseObject(responseAsMap);
	}

	@Override
	public final Object deserialize(final JsonElement element, final Type type,
			final JsonDeserializationContext context) {
		Object deserialized;
		if (element.isJsonNull()) {  // is null?
			deserialized = null;
		} else if (element.isJsonPrimitive()) {  // is primitive?
			JsonPrimitive primitive = element.getAsJsonPrimitive();
			if (primitive.isString()) {
				deserialized = primitive.getAsString();
			} else if (primitive.isNumber()) {
				// The number stays as Gson's Number, so callers convert it themselves; for example
				// 5 is not turned into an Integer.
				deserialized = primitive.getAsNumber();
			} else if (primitive.isBoolean()) {
				deserialized = Boolean.valueOf(primitive.getAsBoolean());
			} else {
				deserialized = null;
			}
		} else if (element.isJsonArray()) {  // is array?
			JsonArray array = element.getAsJsonArray();
			Object[] innerArray = new Object[array.size()];
			int index = 0;
			for (JsonElement jsonElement : array) {
				// Children are handled by calling deserialize directly with a null type, which
				// this method never reads.
				innerArray[index++] = deserialize(jsonElement, null, context);
			}
			deserialized = innerArray;
		} else if (element.isJsonObject()) {  // is object?
			JsonObject object = element.getAsJsonObject();
			Map<String, Object> innerMap = new HashMap<String, Object>();
			for (Map.Entry<String, JsonElement> jsonField : object.entrySet()) {
				Object value = deserialize(jsonField.getValue(), null, context);
				innerMap.put(jsonField.getKey(), value);
			}
			deserialized = innerMap;
		} else {
			throw new JsonParseException("Unknown JSON type for JsonElement " + element.toString());
		}
		return deserialized;
	}

}
