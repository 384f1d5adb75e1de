package com.e1c.core.id;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Helpers for {@link UUID} values.
 */
public final class UuidTools {

	private UuidTools() {
	}

	/** The 16 bytes of the UUID, most significant first (big-endian). */
	public static byte[] toBytes(UUID uuid) {
		return ByteBuffer.allocate(16)
				.putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits())
				.array();
	}
}
