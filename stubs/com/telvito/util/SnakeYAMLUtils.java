// Stand-in for the maker's library class, which can't be had: only what DbDescribe calls.
package com.telvito.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.yaml.snakeyaml.Yaml;

public final class SnakeYAMLUtils {

	private SnakeYAMLUtils() {
	}

	/**
	 * The file parsed by SnakeYAML into maps, lists and scalars.
	 */
	public static Object loadYAML(final File file) throws IOException {

		try (InputStream in = Files.newInputStream(file.toPath())) {
			return new Yaml().load(in);
		}
	}
}
