package com.draderen.guccimaneofflinealbums;

import android.widget.Toast;

final class Audio472455$19
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it is not left open behind the
		// message.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio472455 audio;
	
    Audio472455$19(Audio472455 activity)
    {
		audio = activity;
    }
}
