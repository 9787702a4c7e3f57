/*
 * Checks the sample table atom in three ways. The data types it is given decide whether it counts
 * as audio or video and what toString shows as its subtype. Sample description lookups by index
 * fall back when an entry is missing, and a PlayReady sinf replaces the encrypted type with the
 * original one.
 */
package com.lanteza.wms.mediareader.h264.atom;

import static org.junit.Assert.*;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import org.junit.Test;

public class QTAtomstblTest
{
	@Test
	public void dataTypesSetFormats()
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("stbl", 100, 500, 8));
		// Before any data type is added the subtype reads unkn; afterwards it is the first type
		// added, and it stays so after avc1 is added.
		assertEquals("qtAtom {type:stbl, offset:100, size:500, frameWidth:0, frameHeight:0, framesPerSample:0, subtype:unkn}", stbl.toString());
		// Upper-case MP4A is expected to count as audio.
		stbl.addDataType("MP4A");
		assertTrue(stbl.isValidAudioFormat());
		assertFalse(stbl.isValidVideoFormat());
		stbl.addDataType("avc1");
		assertTrue(stbl.isValidVideoFormat());
		assertTrue(stbl.toString().endsWith("subtype:MP4A}"));
	}

	@Test
	public void sampleDescriptionsFallBack()
	{
		QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 0, 8);
		assertNull(stbl.getAVCCData());
		AVCCData avcc = new AVCCData();
		stbl.addAVCCData(avcc);
		stbl.addAVCCData(null);
		ESDSData esds = new ESDSData();
		stbl.addESDSData(null);
		stbl.addESDSData(esds);
		stbl.addESDSData(null);
		// The AVCC list is [avcc, null]: both the null entry at 1 and the index 5 past the end
		// give avcc, while -1 gives null.
		assertSame(avcc, stbl.getAVCCData(1));
		assertSame(avcc, stbl.getAVCCData(5));
		assertNull(stbl.getAVCCData(-1));
		// The ESDS list is [null, esds, null]; index 2 falls back to esds, the getter without an
		// index gives null, and the count of 3 matches the ESDS entries.
		assertSame(esds, stbl.getESDSData(2));
		assertNull(stbl.getESDSData());
		assertEquals(3, stbl.getSampleDescriptionCount());
	}

	@Test
	public void playReadySinfGivesOriginalType()
	{
		QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 0, 8);
		stbl.addDataType("encv");
		QTAtomsinf sinf = new QTAtomsinf("sinf", 0, 0, 8);
		stbl.setSinfAtom(sinf);
		assertFalse(stbl.isPlayReadyProtected());
		assertEquals("encv", stbl.getDataTypes().get(0));
		// The track info is set only after the sinf was first passed in, so the sinf is passed
		// again; the single data type then becomes avc1 in place of encv.
		sinf.setPlayReadyTrackInfo(new PlayReadyTrackInfo("avc1"));
		stbl.setSinfAtom(sinf);
		assertTrue(stbl.isPlayReadyProtected());
		assertTrue(stbl.isValidVideoFormat());
		assertEquals(1, stbl.getDataTypes().size());
		assertTrue(stbl.containsDataType("avc1"));
	}
}
