/*
 * Stand-in for org.bsf.tools.guid.GUID (a globally unique id), which no registry serves.
 */
package org.bsf.tools.guid;

import java.util.UUID;

public class GUID {

	private final String value = UUID.randomUUID().toString().replace("-", "");

	public String toString() {
		return value;
	}
}
