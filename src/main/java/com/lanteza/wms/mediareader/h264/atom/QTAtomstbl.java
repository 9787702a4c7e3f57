/*
 * Holds the sample-table data parsed for one track: its data type strings, frame and audio
 * properties, codec configuration lists, an optional protection atom and the buffers for timing,
 * sync, size, chunk and composition tables. A parser fills the object through the add and set
 * methods, and readers fetch the same objects back through getters. The audio and video validity
 * flags are raised as data types are added or a protection atom is set, and nothing in the class
 * lowers them again. If addDataType runs after setSinfAtom, its type is appended after the
 * replacement that setSinfAtom made.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	/**
	 * Index constants for entries of the table buffers below; nothing in this class reads them.
	 */
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;
	
	/**
	 * Insertion order is kept and duplicates are allowed; toString reports only the first entry.
	 */
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	double frameRate = 0.0;
	
	List<AVCCData> avccList = new ArrayList<AVCCData>();
	List<ESDSData> esdsList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	
	/**
	 * Stays 2 unless setAacAOT is called.
	 */
	int aacAOT = 2;
	
	/**
	 * Only ever set to true, by addDataType or setSinfAtom.
	 */
	boolean isValidVideoFormat = false;
	boolean isValidAudioFormat = false;
	
    IFastIntBuffer timeToSample = null;
    IFastLongBuffer syncSamples = null;
    IFastIntBuffer sampleSizes = null;
    
    IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0;
	
	public QTAtomstbl(String type, long offset, long size, long headerSize)
	{
		super(type,offset,size,headerSize);
	}
	
	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type,atom.offset,atom.size,atom.headerSize);
	}
	
	private boolean isValidAudioDataType(String dataType)
	{
		// The match is a case-insensitive substring test, so "MP4A" or any string containing "mp3"
		// counts as audio.
		return dataType.toLowerCase().indexOf("mp3") >=0 || dataType.toLowerCase().indexOf("mp4a") >= 0;
	}
	
	private boolean isValidVideoDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf("avc1") >= 0;
	}
	
	public void addDataType(String dataType)
	{
		// Both checks run independently, and the type is stored whether or not either matches.
		if (isValidAudioDataType(dataType))
			isValidAudioFormat = true;
		if (isValidVideoDataType(dataType))
			isValidVideoFormat = true;
		this.dataTypes.add(dataType);
	}
	
	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	public boolean containsDataType(String dataType)
	{
		// Unlike the validity checks, this is an exact, case-sensitive match against the stored
		// strings.
		return dataTypes.contains(dataType);
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}
	
	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}
	
	public int getFramesPerSample()
	{
		return framesPerSample;
	}
	
	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	
	public int getAacAOT()
	{
		return aacAOT;
	}
	
	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}
	
	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}
	
	public long getSampleSize()
	{
		return sampleSize;
	}
	
	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}
	
	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}
	
	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	
	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}
	
	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	@Override
    public String toString()
	{
    	// Prints "unkn" as the subtype when no data type has been added.
    	return "qtAtom {type:" + type + ", offset:" + offset + ", size:" + size + ", frameWidth:" + frameWidth + ", frameHeight:" + frameHeight + ", framesPerSample:" + framesPerSample + ", subtype:" + (dataTypes.size()>0?dataTypes.get(0):"unkn") + "}"; 
	}
	
	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}
	
	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}
	
	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}
	
	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}
	
	
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidVideoFormat()
	{
		return this.isValidVideoFormat;
	}
	
	public boolean isValidAudioFormat()
	{
		return this.isValidAudioFormat;
	}
	
	public void addAVCCData(AVCCData avccData)
	{
		avccList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		// Uses index 0, so it returns the first entry or null if that entry is missing or null.
		return getAVCCData(0);
	}

	// falls back to the nearest earlier non-null entry when index i is missing or null
	public AVCCData getAVCCData(int i)
	{
		AVCCData avccData = null;
		// The loop walks down from i to 0 and skips indexes past the end. For example, with list
		// [A, null] and i=3, indexes 3 and 2 are skipped, 1 is null and 0 gives A. A negative i or
		// an all-null list yields null.
		for(int j = i; j >= 0; j--)
		{
			if (j<avccList.size())
			{
				avccData = avccList.get(j);
				if (avccData != null)
					break;
			}
		}
		return avccData;
	}
	
	public void addESDSData(ESDSData esdsData)
	{
		esdsList.add(esdsData);
	}
	
	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	// falls back to the nearest earlier non-null entry when index i is missing or null
	public ESDSData getESDSData(int i)
	{
		ESDSData esdsData = null;
		// Walks down the same way as getAVCCData, so i=1 on [E] returns E.
		for (int j=i;j>=0;j--)
		{
			if (j<esdsList.size())
			{
				esdsData = esdsList.get(j);
				if (esdsData != null)
					break;
			}
		}
		
		return esdsData;
	}
	
	public List<AVCCData> getAVCCDataList()
	{
		return avccList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return esdsList;
	}
	
	public long getSampleDescriptionCount()
	{
		// The larger of the two list sizes is returned; for example, 2 AVCC entries and 0 ESDS
		// entries give 2.
		return Math.max(avccList.size(),esdsList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		// Without a protection atom, the result is null and the track counts as unprotected.
		if (sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		return playReadyTrackInfo;
	}
	
	public boolean isPlayReadyProtected()
	{
		// True only when a protection atom is set and it yields track info.
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}
	
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		// The atom is stored even when it carries no track info; in that case the data types and
		// flags stay unchanged.
		this.sinfAtom = sinfAtom;
		
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				// the protected track's original data type replaces the encrypted one
				String dataType = playReadyTrackInfo.getDataType();
				
				boolean dataTypeValid = false;
				// Audio is tested first, so a type matching both patterns raises only the audio
				// flag here.
				if (isValidAudioDataType(dataType))
				{
					isValidAudioFormat = true;
					dataTypeValid = true;
				}
				else if (isValidVideoDataType(dataType))
				{
					isValidVideoFormat = true;
					dataTypeValid = true;
				}
				
				// An unrecognised original type leaves the existing data types in place, but the
				// atom stays set.
				if (dataTypeValid)
				{
					// Clearing leaves exactly one entry, so containsDataType and toString then see
					// only the original type.
					dataTypes.clear();
					dataTypes.add(dataType);					
				}
			}
		}
	}
	

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}
	
	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
}
