package com.meltano.eform.business;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A control saved for a form instance gets its id from its type's sequence and is found again by it. */
public class ControlRunManagerTest {

	@Test
	public void savedControlIdComesFromItsSequence() {
		long last = Long.parseLong(InstanceIdManager.getNewSeqId("SEQ_UPLOAD_INS"));
		assertEquals(true, ControlRunManager.saveRunCtrl("crm-1", "ExtUpload", "ExtUpload1", "crm-inst-1"));
		assertEquals(String.valueOf(last + 1), ControlRunManager.getContrlInsid("crm-1", "ExtUpload1", "crm-inst-1"));
	}
}
