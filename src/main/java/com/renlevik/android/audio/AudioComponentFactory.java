/*
 * Runs two background worker threads behind one lazily created shared instance. One thread plays
 * queued clips through a MediaPlayer. The other records microphone audio, or reads a shared file
 * once, into queued clips. The static methods create the instance on first use, which also starts
 * both threads, then hand clips to each worker's blocking queue and set the atomic flags the
 * workers poll. A clip plays only while the instance is enabled, and queuing a new clip first
 * stops whatever is playing. A recording keeps reading until interruptRecording clears its flag,
 * then goes to the clip listener that record stored.
 */
package com.renlevik.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import app.logging.CrashLogger;
import app.service.request.tts.TtsDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AudioComponentFactory is a utility class for playing audio clips and recording
 * system's default microphone.
 */
public class AudioComponentFactory implements
	AudioManager.OnAudioFocusChangeListener
{
    /**
     * Receives each chunk as it is read during recording; the same buffer is refilled by the next
     * read, so only offset to offset+length is valid, and only until the call returns.
     */
    public interface AudioDataListener
    {
	void onAudioData(byte[] audioData, int offset, int length);
    }

    /**
     * Called on the recording thread with the finished clip; the recorder passes false for
     * endOfSpeech.
     */
    public interface AudioClipListener
    {
	void onClip(AudioClip audioClip, boolean endOfSpeech);
    }

    /**
     * Holds a clip's bytes and an optional per-chunk listener; the with methods return the same
     * object so calls can be chained.
     */
    public static class AudioClip
    {
	/**
	 * Encoded bytes for playback, which playClip writes to a temp file, or the raw bytes of a
	 * finished recording; enqueue rejects a clip whose data is null.
	 */
	byte[] data;
	AudioDataListener listener;

	public byte[] getData()
	{
	    return data;
	}

	public AudioClip withData(byte[] data)
	{
	    setData(data);
	    return this;
	}

	public AudioClip withSampleRate(int sampleRate)
	{
	    setSampleRate(sampleRate);
	    return this;
	}

	public AudioClip withBitsPerSample(int bitsPerSample)
	{
	    setBitsPerSample(bitsPerSample);
	    return this;
	}

	public AudioClip withChannels(int channels)
	{
	    setChannels(channels);
	    return this;
	}

	public AudioClip withListener(AudioDataListener listener)
	{
	    this.listener = listener;
	    return this;
	}

	public void setData(byte[] data)
	{
	    this.data = data;
	}

	public void setSampleRate(int sampleRate)
	{
	}

	public void setBitsPerSample(int bitsPerSample)
	{
	}

	public void setChannels(int channels)
	{
	}
    }

    /**
     * Created by getInstance, which also starts both worker threads.
     */
    protected static AudioComponentFactory instance;

    protected PlaybackRunnable playback;
    protected RecordingRunnable recording;

    protected AudioClipListener clipListener;

    /**
     * Checked by the playback thread as each clip is taken from the queue; a clip taken while this
     * is false is dropped, not put back.
     */
    protected boolean enabled;

    /**
     * Whether the next recording may read a file set by RecordingRunnable.setSharedFile.
     */
    protected static boolean sharedAudioEnabled;

	protected AudioComponentFactory()
    {
	enabled = false;
	clipListener = null;
	playback = new PlaybackRunnable();
	recording = new RecordingRunnable();
    }

	/**
	 * Synchronized so two first callers cannot build two instances and start four threads.
	 */
	protected static synchronized AudioComponentFactory getInstance()
    {
	if (instance == null)
	{
	    instance = new AudioComponentFactory();

	    instance.playback.start();
	    instance.recording.start();
	}

	return instance;
    }

    public static synchronized boolean isRecording()
    {
	return getInstance().recording.isRecording();
    }

    /**
     * Starts a recording into the clip, which is one at a time: the clip's listener gets each
     * chunk, and the clip listener the whole clip once interruptRecording ends it.
     */
    public static synchronized void record(AudioClip audioClip, AudioClipListener listener)
    {
	// The listener is replaced on every call and read later by the recording thread, so it
	// receives whichever clip finishes next.
	getInstance().clipListener = listener;
	// The flag is set before the clip is queued because the recording thread treats a clip taken
	// with the flag cleared as an illegal state and skips it.
	getInstance().recording.recording.set(true);
	getInstance().recording.clipQueue.offer(audioClip);
    }

    /**
     * Only clears the flag; the recording thread notices once its current read returns, then stops
     * the recorder and delivers the clip.
     */
    public static void interruptRecording()
    {
	getInstance().recording.recording.set(false);
    }

    public static void setSharedAudioEnabled(boolean enabled)
    {
	sharedAudioEnabled = enabled;
    }

    public static synchronized void enable()
    {
	// Also stops whatever is playing, so switching state cuts off the current clip.
	getInstance().setEnabled(true);
	getInstance().playback.interruptPlayback();
    }

    public static synchronized void disable()
    {
	getInstance().setEnabled(false);
	getInstance().playback.interruptPlayback();
    }

    /**
     * Calling this also creates the instance and starts both threads if none exists yet.
     */
    public static void interruptPlayback()
    {
        if (getInstance() != null) {
            getInstance().playback.interruptPlayback();
        }
    }

    /**
     * Returns false only when enqueue rejects the clip because the clip or its data is null; on
     * success the current playback has been stopped.
     */
    public static synchronized boolean play(AudioClip audioClip)
    {
	boolean enqueued = getInstance().playback.enqueue(audioClip);

        if(!enqueued) {
            Log.e("AudioComponentFactory", "Unable to queue audioClip for playback");
            return false;
        }

	return true;
    }

    @Override
	public void onAudioFocusChange(int focusChange)
    {
    }

    private void setEnabled(boolean enabled) {
	this.enabled = enabled;
    }

    /**
     * Worker that plays one clip at a time: it takes a clip and starts it, polls every 500 ms
     * until the player stops, then reports completion before taking the next clip.
     */
    protected class PlaybackRunnable implements Runnable, AudioTrack.OnPlaybackPositionUpdateListener
    {
	Thread thread = null;
	BlockingQueue<AudioClip> clipQueue = new LinkedBlockingQueue<AudioClip>();
	/**
	 * True from the moment a clip starts until the loop finds the player idle; while true the
	 * thread polls the player instead of taking from the queue.
	 */
	AtomicBoolean playing = new AtomicBoolean();
	// used to play mp3 clips
	MediaPlayer mediaPlayer = new MediaPlayer();
	// used to play PCM clips
	AudioTrack audioTrack;

    public void interruptPlayback() {
        Log.e("PlaybackRunnable", "Interrupt Playback");
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } else {
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
        }

        // Clearing the flag sends the loop back to waiting on the queue.
        playing.set(false);
    }

	/**
	 * The player is given a file path, so the bytes go to a temp file first. The file is deleted
	 * once the player is prepared; deleteOnExit() covers a clip that fails before that.
	 */
	private void playClip(AudioClip clip, final MediaPlayer mediaPlayer) throws IOException {
	    try {
			// create temp file that will hold byte array
            File tempMP3 = File.createTempFile("TTS", "mp3");
            tempMP3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMP3);
            fos.write(clip.getData());
            fos.close();

            // reset returns the shared player to its idle state so a new data source can be set,
            // whether the last clip finished or was stopped.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(tempMP3.getAbsolutePath());
            mediaPlayer.prepare();
            tempMP3.delete();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		      @Override
		      public void onCompletion(MediaPlayer mp) {
		      }
		    });
			mediaPlayer.start();
	    } catch (IOException e)
	    {
			CrashLogger.log(Log.ERROR, "PlaybackRunnable", "Error playing back MP3:\n"+e.toString());
			// Rethrown after logging so run skips marking the clip as playing and logs it too.
			throw e;
	    }
	}

	/**
	 * Fires only for an AudioTrack that has this object as its listener and a marker set; it stops
	 * and releases that track and reports completion.
	 */
	@Override
	public void onMarkerReached(AudioTrack track)
	{
	    Log.d("PlaybackRunnable", "End of track marker reached. Stopping playback.");
	    track.stop();
	    track.release();
        TtsDispatcher.broadcastCompleted();
	}

	@Override
	public void onPeriodicNotification(AudioTrack track)
	{
	    CrashLogger.log(Log.ERROR, "PlaybackRunnable", "onPeriodicNotification method in the listener should neever trigger.");
	}

	@Override
	public void run()
	{
	    while (true)
	    {
		// compareAndSet(false, false) only tests that playing is false, without changing it; this
		// branch blocks on the queue for the next clip.
		if (playing.compareAndSet(false, false))
		{
		    try
		    {
			// waits if necessary for the audio clip to be available
			AudioClip clip = clipQueue.take();

			// A clip taken while disabled is dropped, so disabling discards queued clips as the
			// thread reaches them.
			if (clip != null && enabled)
			{
                playClip(clip, mediaPlayer);
                // Set only after start succeeds, so a clip that fails leaves the thread waiting on
                // the queue again.
                playing.set(true);

			    Log.d("PlaybackRunnable", "Playing audio clip. Set playback status to 'true'");
			}
		    } catch (InterruptedException e)
		    {
                CrashLogger.log(Log.DEBUG, "PlaybackRunnable", "Interrupted while waiting on audioPlaybackQueue:\n"+e.toString());
		    } catch (IOException e)
		    {
                CrashLogger.log(Log.DEBUG, "PlaybackRunnable", "IOException while playing audio file:\n"+e.toString());
            } catch (IllegalStateException e) {
                CrashLogger.log(Log.ERROR, "PlaybackRunnable", "Illegal state for playback clip:\n" + e.toString());
                CrashLogger.logException(e);
                continue;
            }
		} else if (playing.compareAndSet(true, true))
		{
		    boolean awaitingCompletion = false;

		    if (mediaPlayer != null){
				awaitingCompletion = mediaPlayer.isPlaying();
			} else {
				if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					awaitingCompletion = true;
				}
			}

			if (awaitingCompletion) {
				Log.d("PlaybackRunnable", "Playback is in progress");
				// sleep 500 milliseconds
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					CrashLogger.log(Log.DEBUG, "PlaybackRunnable", "Sleep interrupted while waiting for playback to complete:\n" + e.toString());
				}
			} else {

				// awaitingCompletion is false on this branch, so this clears playing and the next
				// pass waits on the queue.
				playing.set(awaitingCompletion);
		    	Log.d("PlaybackRunnable", "Set playback status to 'false'");

				// Completion is reported when the player is found idle, before the next clip is
				// taken.
				TtsDispatcher.broadcastCompleted();
		    }
		}
	    }

	}

	public PlaybackRunnable()
	{
	}

	public void start()
	{
	    thread = new Thread(this);
	    thread.start();
	}

	/**
	 * The queue is built without a capacity limit, so offer returns true once the null checks
	 * pass.
	 */
	public boolean enqueue(AudioClip clip)
	{
        if(clip == null){
            CrashLogger.log(Log.ERROR, "PlaybackRunnable", "Null AudioClip received for playback. Ignoring.");
            return false;
        }

        if(clip.data == null) {
            CrashLogger.log(Log.ERROR, "PlaybackRunnable", "Invalid audio data in AudioClip. Ignoring.");
            return false;
        }

	    if(clip != null && clip.data != null) {
            Log.d("PlaybackRunnable", "Adding audio clip of size " + clip.data.length + " bytes.");
        }

        // Stopping first lets a new clip cut off the current one instead of waiting behind it;
        // clips already queued still play in order.
        interruptPlayback();
        return clipQueue.offer(clip);
	}
    }

    /**
     * Worker that turns each queued clip into one recording session of 16 kHz mono 16-bit PCM,
     * read from the microphone or, once, from the shared file.
     */
    public class RecordingRunnable implements Runnable
    {
	/**
	 * Audio shared with the app: while shared audio is enabled, the next recording reads this file
	 * once instead of the microphone.
	 */
	protected static File sharedFile;

	Thread thread = null;
	/**
	 * Set by record before a clip is queued, and cleared by interruptRecording, by the end of a
	 * shared file or when the state is found illegal; the read loop runs while it is true.
	 */
	protected AtomicBoolean recording = new AtomicBoolean();
	protected BlockingQueue<AudioClip> clipQueue = new LinkedBlockingQueue<AudioClip>();

	public boolean isRecording()
	{
	    return recording.get();
	}

	public static void setSharedFile(File file)
	{
	    sharedFile = file;
	}

	public void start()
	{
	    thread = new Thread(this);
	    thread.start();
	}

	@Override
	public void run()
	{
	    int frequency = 16000;
	    int channels = AudioFormat.CHANNEL_IN_MONO;
	    int bitDepth = AudioFormat.ENCODING_PCM_16BIT;
	    // Each read takes at most this many bytes: if getMinBufferSize returns 1280, a read holds
	    // 640 samples, which is 40 ms at 16 kHz.
	    int bytesPerBuffer = AudioRecord.getMinBufferSize(frequency, channels, bitDepth);

            // Zero or a negative value means the format is unsupported or the query failed; the
            // thread then exits, and no clip queued afterwards is recorded.
            if(bytesPerBuffer <= 0){
                Log.e("AudioComponentFactory", "AudioRecord.getMinBufferSize returned "+bytesPerBuffer+" hardware likely incompatible with recording format");
                return;
            }

	    byte[] buffer = new byte[bytesPerBuffer];

	    // One stream serves every clip and is reset at the start of each, so a clip's data holds
	    // only its own session.
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	    while (true)
	    {
		AudioRecord recorder = null;
		InputStream shared = null;

		try
		{
		    // Blocks until record queues a clip.
		    final AudioClip clip = clipQueue.take();

		    int bytesRead = 0;

		    outputStream.reset();

		    // compareAndSet(true, true) only tests the flag; a clip taken with the flag already
		    // cleared is logged and skipped, and the clip listener is not called.
		    if (recording.compareAndSet(true, true))
		    {
			if (sharedAudioEnabled && sharedFile != null)
			{
			    shared = new FileInputStream(sharedFile);
			    // The field is cleared once the stream is open, so a failure while reading still
			    // uses up the file.
			    sharedFile = null;
			} else
			{
			recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                      frequency, channels,
                      bitDepth, bytesPerBuffer);

			Log.d("AudioComponentFactory", "Started recording audio clip");

			recorder.startRecording();
			}

			// Runs until another thread clears the flag or the shared file ends. Reads from the
			// microphone returning zero or an error code are skipped.
			while (recording.get())
			{
			    bytesRead = (shared != null) ? shared.read(buffer) : recorder.read(buffer, 0, buffer.length);

			    if (bytesRead > 0)
			    {
				outputStream.write(buffer, 0, bytesRead);
				
				// The listener runs on this thread between reads, so a slow listener delays the
				// next read.
				if (clip.listener != null)
				    clip.listener.onAudioData(buffer, 0, bytesRead);
			    } else if (shared != null)
			    {
				recording.set(false);
			    }
			}

			Log.d("AudioComponentFactory", "Stopped recording audio clip");

			if (recorder != null)
			{
			    recorder.stop();
			}

			clip.withSampleRate(frequency);
			clip.withBitsPerSample(16);
			clip.withChannels(2);
			// The data becomes a copy of everything read in this session; an interrupt before any
			// bytes arrive gives an empty array, not null.
			clip.withData(outputStream.toByteArray());

			// The listener is read at this point, so the one stored by the latest record call
			// receives this clip.
			if (AudioComponentFactory.this.clipListener != null)
			{
			    AudioComponentFactory.this.clipListener.onClip(clip, false);
			}
		    } else
		    {
			Log.e("AudioComponentFactory",
                "Recording thread is in an illegal state. Resetting to a valid state.");
			recording.set(false);
		    }
		} catch (InterruptedException e)
		{
            CrashLogger.log(Log.DEBUG, "AudioComponentFactory", "Interrupt while waiting on audioRecordingQueue:\n"+e.toString());
		} catch (IllegalStateException | IOException e) {
            CrashLogger.log(Log.DEBUG, "AudioComponentFactory", "Exception occured during recording:\n"+e.toString());
            CrashLogger.logException(e);
        } finally
		{
		    // Runs for every clip taken, so the file stream is closed and the recorder released
		    // even after an exception; a new AudioRecord is built for each clip.
		    if (shared != null)
		    {
			try
			{
			    shared.close();
			} catch (IOException e)
			{
			    Log.e("AudioComponentFactory", "Could not close the shared audio file", e);
			}
		    }
		    if (recorder != null)
		    {
			recorder.release();
		    }
		}
	    }
	}
    }

}
