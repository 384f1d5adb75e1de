package com.e1c.base.app;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named resource of the application that can be read as a stream.
 */
public interface IResource {

	/** Opens a new stream over the resource; the caller closes it. */
	InputStream openStream() throws IOException;
}
