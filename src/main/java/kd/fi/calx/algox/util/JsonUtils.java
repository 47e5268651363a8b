/*
 * Converts between objects and JSON with one shared Jackson ObjectMapper. Jackson's checked
 * exceptions are wrapped in UncheckedIOException, so callers need no throws clause.
 */
package kd.fi.calx.algox.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String objToJson(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static <T> T jsonToObj(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
