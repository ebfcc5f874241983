// Stand-in for the processchains library, which no registry serves: the one helper the sketch calls.
package processchains;

public class Utilities {

  // 440 Hz at MIDI 69, 12 steps an octave.
  public static double midi2Frequency(double midi) {
    return 440.0 * Math.pow(2.0, (midi - 69.0) / 12.0);
  }
}
