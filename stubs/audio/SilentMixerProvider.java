/*
 * Stand-in for an audio device. This machine has none, so Java Sound offers no
 * line and MicroEmulator cannot create the game's WAV players. This provider
 * offers one mixer whose clips keep their sound's length and position and run
 * for that length in silence, so the players reach their states.
 */
package audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider
{
	static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "no audio device: clips run in silence", "1")
	{
	};

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info)
	{
		if (info != INFO)
			throw new IllegalArgumentException(String.valueOf(info));
		return new SilentMixer();
	}

	/** Shared by the mixer and its clips: open state, listeners, no controls. */
	static class SilentLine implements Line
	{
		final Vector listeners = new Vector();
		boolean open;

		public Line.Info getLineInfo()
		{
			return new Line.Info(getClass());
		}

		public void open() throws LineUnavailableException
		{
			open = true;
			send(LineEvent.Type.OPEN, 0);
		}

		public void close()
		{
			open = false;
			send(LineEvent.Type.CLOSE, 0);
		}

		public boolean isOpen()
		{
			return open;
		}

		public Control[] getControls()
		{
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control)
		{
			return false;
		}

		public Control getControl(Control.Type control)
		{
			throw new IllegalArgumentException("no controls: " + control);
		}

		public void addLineListener(LineListener listener)
		{
			listeners.addElement(listener);
		}

		public void removeLineListener(LineListener listener)
		{
			listeners.removeElement(listener);
		}

		void send(LineEvent.Type type, long frame)
		{
			Object[] all = listeners.toArray();
			for (int i = 0; i < all.length; i++)
				((LineListener) all[i]).update(new LineEvent(this, type, frame));
		}
	}

	static final class SilentMixer extends SilentLine implements Mixer
	{
		static final Line.Info CLIP = new Line.Info(Clip.class);

		public Mixer.Info getMixerInfo()
		{
			return INFO;
		}

		public Line.Info[] getSourceLineInfo()
		{
			return new Line.Info[] {CLIP};
		}

		public Line.Info[] getTargetLineInfo()
		{
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info)
		{
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info)
		{
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info)
		{
			return info.getLineClass() == Clip.class;
		}

		public Line getLine(Line.Info info) throws LineUnavailableException
		{
			if (!isLineSupported(info))
				throw new IllegalArgumentException("only clips: " + info);
			return new SilentClip();
		}

		public int getMaxLines(Line.Info info)
		{
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines()
		{
			return new Line[0];
		}

		public Line[] getTargetLines()
		{
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync)
		{
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines)
		{
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
		{
			return false;
		}
	}

	/** A clip that plays its frames in silence, in real time. */
	static final class SilentClip extends SilentLine implements Clip
	{
		AudioFormat format;
		int frames;
		int bytes;
		int position;
		int loops;
		long startedAt;
		boolean running;
		Thread player;

		public Line.Info getLineInfo()
		{
			return new DataLine.Info(Clip.class, format);
		}

		/**
		 * This stub ignores the data and the offset and keeps only the length and the frame count
		 * (8000 bytes at a frame size of 2 give 4000 frames), whereas a Java Sound Clip loads the
		 * audio itself.
		 */
		public void open(AudioFormat format, byte[] data, int offset, int length) throws LineUnavailableException
		{
			this.format = format;
			this.bytes = length;
			this.frames = length / Math.max(1, format.getFrameSize());
			this.position = 0;
			open();
		}

		public void open(AudioInputStream stream) throws LineUnavailableException, IOException
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) > 0;)
				data.write(buffer, 0, n);
			open(stream.getFormat(), data.toByteArray(), 0, data.size());
		}

		long toMicros(long frame)
		{
			return (long) (frame * 1000000.0 / format.getFrameRate());
		}

		public synchronized void start()
		{
			if (running)
				return;
			running = true;
			startedAt = System.currentTimeMillis() - toMicros(position) / 1000;
			send(LineEvent.Type.START, position);
			player = new Thread()
			{
				public void run()
				{
					playToEnd(this);
				}
			};
			player.setDaemon(true);
			player.start();
		}

		void playToEnd(Thread self)
		{
			while (true)
			{
				synchronized (this)
				{
					if (player != self || !running)
						return;
					if (getLongFramePosition() >= frames)
					{
						if (loops > 0 || loops == LOOP_CONTINUOUSLY)
						{
							if (loops > 0)
								loops--;
							startedAt = System.currentTimeMillis();
							continue;
						}
						position = frames;
						running = false;
						send(LineEvent.Type.STOP, position);
						return;
					}
				}
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}

		public synchronized void stop()
		{
			if (!running)
				return;
			position = (int) getLongFramePosition();
			running = false;
			player = null;
			send(LineEvent.Type.STOP, position);
		}

		public void loop(int count)
		{
			loops = count;
			start();
		}

		public void close()
		{
			stop();
			super.close();
		}

		/**
		 * Returns at once in this stub, whereas a Java Sound line blocks here until its queued
		 * data has played.
		 */
		public void drain()
		{
		}

		public void flush()
		{
		}

		public boolean isRunning()
		{
			return running;
		}

		public boolean isActive()
		{
			return running;
		}

		public AudioFormat getFormat()
		{
			return format;
		}

		public int getBufferSize()
		{
			return bytes;
		}

		public int available()
		{
			return 0;
		}

		public int getFramePosition()
		{
			return (int) getLongFramePosition();
		}

		public synchronized long getLongFramePosition()
		{
			if (!running)
				return position;
			return Math.min(frames, (long) ((System.currentTimeMillis() - startedAt) * format.getFrameRate() / 1000));
		}

		public long getMicrosecondPosition()
		{
			return toMicros(getLongFramePosition());
		}

		public float getLevel()
		{
			return AudioSystem.NOT_SPECIFIED;
		}

		public int getFrameLength()
		{
			return frames;
		}

		public long getMicrosecondLength()
		{
			return toMicros(frames);
		}

		public synchronized void setFramePosition(int frame)
		{
			position = Math.max(0, Math.min(frames, frame));
			startedAt = System.currentTimeMillis() - toMicros(position) / 1000;
		}

		public void setMicrosecondPosition(long micros)
		{
			setFramePosition((int) (micros * format.getFrameRate() / 1000000));
		}

		/**
		 * Loop points are ignored here, so loop always repeats the whole clip from frame 0,
		 * whereas a Java Sound Clip repeats only the span between the set points.
		 */
		public void setLoopPoints(int start, int end)
		{
		}
	}
}
