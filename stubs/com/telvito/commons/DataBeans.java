// Stand-in for the maker's library class, which can't be had: only what DbDescribe calls.
package com.telvito.commons;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class DataBeans {

	private DataBeans() {
	}

	/**
	 * A new bean of the given interface, which keeps its properties in a map: {@code setX(v)} stores
	 * X and returns the bean, {@code addToX(v)} appends v to the array property X, and
	 * {@code getX()} or {@code isX()} returns what was stored, or when nothing was: an empty array,
	 * null, false or 0.
	 */
	public static <T> T instantiate(final Class<T> type) {

		final Map<String, Object> properties = new HashMap<String, Object>();

		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					final String name = method.getName();
					if (name.startsWith("set")) {
						properties.put(name.substring(3), args[0]);
						return proxy;
					}
					if (name.startsWith("addTo")) {
						final String property = name.substring(5);
						final Class<?> arrayType = type.getMethod("get" + property).getReturnType();
						final Object array = get(properties, property, arrayType);
						final int length = Array.getLength(array);
						final Object added = Array.newInstance(arrayType.getComponentType(), length + 1);
						System.arraycopy(array, 0, added, 0, length);
						Array.set(added, length, args[0]);
						properties.put(property, added);
						return proxy;
					}
					return get(properties, name.substring(name.startsWith("is") ? 2 : 3), method.getReturnType());
				}));
	}

	private static Object get(final Map<String, Object> properties, final String property, final Class<?> type) {

		if (properties.containsKey(property)) {
			return properties.get(property);
		}
		if (type.isArray()) {
			return Array.newInstance(type.getComponentType(), 0);
		}
		// The default value of a primitive type, null for an object.
		return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
	}
}
