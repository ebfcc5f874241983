// Stand-in for the WAV loader of the processchains library, which no registry serves. The
// samples it lists ship beside it as placeholders: plain sine tones, no piano recordings.
package processchains.wavfiles;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import processing.core.PApplet;

public class WavLoader {

  PApplet pap;

  // One entry an instrument: the file name prefix, then the MIDI notes; a file per note is
  // named prefix + note + ".wav".
  public String[][] available_wav_files = {
    {"piano", "36", "48", "60", "72", "84"},
    {"piano", "36", "48", "60", "72", "84"},
    {"piano", "36", "48", "60", "72", "84"},
    {"piano", "36", "48", "60", "72", "84"}
  };

  public WavLoader(PApplet pap) {
    this.pap = pap;
  }

  // A WAV shipped with this library.
  public float[][] loadWavFromLib(String name, float left, float right, int sample_rate) {
    return read(getClass().getResourceAsStream(name), name, left, right, sample_rate, Integer.MAX_VALUE);
  }

  public float[][] loadWavFromLib(String name, float left, float right, int sample_rate, int max_samples) {
    return read(getClass().getResourceAsStream(name), name, left, right, sample_rate, max_samples);
  }

  // A WAV in the sketch folder.
  public float[][] loadWav(String name, float left, float right, int sample_rate) {
    return read(pap.createInput(name), name, left, right, sample_rate, Integer.MAX_VALUE);
  }

  public float[][] loadWav(String name, float left, float right, int sample_rate, int max_samples) {
    return read(pap.createInput(name), name, left, right, sample_rate, max_samples);
  }

  // Returns float[2][frames] in -1..1, scaled by left and right, at sample_rate, cut to max_samples.
  float[][] read(InputStream in, String name, float left, float right, int sample_rate, int max_samples) {
    if (in == null) throw new RuntimeException("WAV file not found: " + name);
    try {
      AudioInputStream file = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
      int ch = file.getFormat().getChannels();
      float rate = file.getFormat().getSampleRate();
      AudioInputStream pcm = AudioSystem.getAudioInputStream(new AudioFormat(rate, 16, ch, true, false), file);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      pcm.transferTo(bytes);
      byte[] b = bytes.toByteArray();
      int frames = b.length / (2 * ch);
      float[][] raw = new float[2][frames];
      for (int f = 0; f < frames; f++) {
        for (int c = 0; c < 2; c++) {
          int i = (f * ch + Math.min(c, ch - 1)) * 2;
          raw[c][f] = (short) ((b[i] & 0xff) | (b[i + 1] << 8)) / 32768f;
        }
      }
      // Linear resampling where the file has another rate.
      int n = Math.min(max_samples, (int) ((long) frames * sample_rate / rate));
      float[][] out = new float[2][n];
      for (int f = 0; f < n; f++) {
        double pos = f * rate / sample_rate;
        int i = (int) pos;
        double fr = pos - i;
        int j = Math.min(i + 1, frames - 1);
        out[0][f] = (float) ((raw[0][i] * (1 - fr) + raw[0][j] * fr) * left);
        out[1][f] = (float) ((raw[1][i] * (1 - fr) + raw[1][j] * fr) * right);
      }
      return out;
    } catch (Exception e) {
      throw new RuntimeException("WAV file " + name + ": " + e, e);
    }
  }
}
