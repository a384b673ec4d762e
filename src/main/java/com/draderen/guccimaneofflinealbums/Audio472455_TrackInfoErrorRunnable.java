package com.draderen.guccimaneofflinealbums;

import android.widget.Toast;

final class Audio472455_TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Dialog 3 is removed first, so it is not left open behind the message.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio472455 audio;
	
    Audio472455_TrackInfoErrorRunnable(Audio472455 activity)
    {
		audio = activity;
    }
}
