package com.meltano.iWebOffice2006;

import org.frameworkset.event.EventType;
import org.frameworkset.event.SimpleEventType;

/**
 * Event types of attachments, sent to the search index's listener.
 */
public interface AttachEventType extends EventType {
	/** An attachment was stored; the event carries appId, attachId and dbName. */
	public static final EventType CREATE_TYPE = new SimpleEventType("attach.create");
}
