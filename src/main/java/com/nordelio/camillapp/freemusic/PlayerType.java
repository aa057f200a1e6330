package com.nordelio.camillapp.freemusic;

/**
 * How the audio service plays a track.
 */
public enum PlayerType
{
	STREAM
}
