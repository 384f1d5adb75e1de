package com.e1c.core.app;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ServiceLoader;

import com.e1c.base.app.IResource;

/**
 * The application's settings.
 */
public final class App {

	private static final Settings SETTINGS = new Settings();

	private App() {
	}

	public static Settings settings() {
		return SETTINGS;
	}

	/** Where the application finds its resources and extensions. */
	public static final class Settings {

		private final ResourceReader resourceReader = new ResourceReader();

		public ResourceReader getResourceReader() {
			return resourceReader;
		}

		/**
		 * The class registered to replace {@code base} (a provider of {@code base} listed in
		 * {@code META-INF/services/<base class name>}), or {@code base} itself when none is.
		 */
		public Class<?> findExtension(Class<?> base) {
			return ServiceLoader.load(base).stream()
				.<Class<?>>map(ServiceLoader.Provider::type)
				.findFirst()
				.orElse(base);
		}
	}

	/** Reads resources from the class path. */
	public static final class ResourceReader {

		/** The resource at the class path location {@code path}, such as {@code org/apache/lucene/analysis/ar/stopwords.txt}. */
		public IResource getResource(String path) {
			return () -> {
				InputStream stream = App.class.getClassLoader().getResourceAsStream(path);
				if (stream == null) {
					throw new FileNotFoundException(path);
				}
				return stream;
			};
		}
	}
}
