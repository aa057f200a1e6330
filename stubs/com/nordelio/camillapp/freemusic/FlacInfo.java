/*
 * Stand-in helper, not part of the app: reads a FLAC file's STREAMINFO (duration) and its
 * vorbis comment tags. The server stand-in uses it for the stream's bitrate and title, and
 * the start uses it to tell the media shadows the shipped tracks' durations and tags.
 */
package com.nordelio.camillapp.freemusic;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FlacInfo
{
	public long durationMs;
	/** Where the audio frames start, after the last metadata block. */
	public int audioOffset;
	public String title = "";
	public String artist = "";
	public String album = "";
	public String date = "";

	/**
	 * Walks the metadata blocks after the "fLaC" marker. STREAMINFO gives the sample rate and the
	 * total samples; VORBIS_COMMENT gives the tags, whose keys are matched without case.
	 */
	public static FlacInfo read(File file) throws IOException
	{
		FlacInfo info = new FlacInfo();
		info.audioOffset = 4;
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try
		{
			byte[] marker = new byte[4];
			in.readFully(marker);
			if (!"fLaC".equals(new String(marker, StandardCharsets.US_ASCII)))
			{
				throw new IOException("Not a FLAC file: " + file);
			}
			boolean last = false;
			while (!last)
			{
				int header = in.readInt();
				last = (header & 0x80000000) != 0;
				int type = (header >>> 24) & 0x7F;
				byte[] block = new byte[header & 0xFFFFFF];
				in.readFully(block);
				info.audioOffset += 4 + block.length;
				if (type == 0)
				{
					long sampleRate = ((block[10] & 0xFF) << 12) | ((block[11] & 0xFF) << 4) | ((block[12] & 0xFF) >> 4);
					long totalSamples = ((long) (block[13] & 0x0F) << 32) | (readBigEndianInt(block, 14) & 0xFFFFFFFFL);
					if (sampleRate > 0)
					{
						info.durationMs = totalSamples * 1000 / sampleRate;
					}
				}
				else if (type == 4)
				{
					info.readComments(block);
				}
			}
		}
		finally
		{
			in.close();
		}
		return info;
	}

	private void readComments(byte[] block)
	{
		int position = 4 + readLittleEndianInt(block, 0);
		int count = readLittleEndianInt(block, position);
		position += 4;
		for (int i = 0; i < count; i++)
		{
			int length = readLittleEndianInt(block, position);
			String comment = new String(block, position + 4, length, StandardCharsets.UTF_8);
			position += 4 + length;
			int equals = comment.indexOf('=');
			if (equals > 0)
			{
				String key = comment.substring(0, equals).toUpperCase();
				String value = comment.substring(equals + 1);
				if ("TITLE".equals(key))
					this.title = value;
				else if ("ARTIST".equals(key))
					this.artist = value;
				else if ("ALBUM".equals(key))
					this.album = value;
				else if ("DATE".equals(key))
					this.date = value;
			}
		}
	}

	private static int readBigEndianInt(byte[] bytes, int offset)
	{
		return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
	}

	private static int readLittleEndianInt(byte[] bytes, int offset)
	{
		return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8) | ((bytes[offset + 2] & 0xFF) << 16) | ((bytes[offset + 3] & 0xFF) << 24);
	}
}
