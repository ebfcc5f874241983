// Stand-in for the sound card of the processchains library: these machines have no audio
// device, so it takes each full buffer at the pace of a card playing sample_rate frames a
// second, and plays it nowhere.
package processchains;

public class Soundcard implements iConvertor {

  long nanos_per_buffer;
  long due = 0;
  double[] source;

  public Soundcard(int sample_rate, int buffer_size, int channels) {
    nanos_per_buffer = 1000000000L * buffer_size / sample_rate;
  }

  public void setSource(double[] source) {
    this.source = source;
  }

  public double[] getSink() {
    return source;
  }

  public void registerSuccessor(iConvertor successor) {
  }

  public void step() {
    long now = System.nanoTime();
    // A card that ran dry starts again from now.
    if (due < now) due = now;
    due += nanos_per_buffer;
    try {
      Thread.sleep((due - now) / 1000000L, (int) ((due - now) % 1000000L));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
