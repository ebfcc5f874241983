// Stand-in for the processchains library, which no registry serves: gathers buffer_size frames,
// channels interleaved, into its sink and hands each full buffer to its successor.
package processchains;

public class Channel2Buffer implements iConvertor {

  int channels;
  double[] source;
  double[] sink;
  int frame = 0;
  iConvertor successor;

  public Channel2Buffer(int sample_rate, int buffer_size, int channels) {
    this.channels = channels;
    sink = new double[buffer_size * channels];
  }

  public void setSource(double[] source) {
    this.source = source;
  }

  public double[] getSink() {
    return sink;
  }

  public void registerSuccessor(iConvertor successor) {
    this.successor = successor;
  }

  public void step() {
    for (int c = 0; c < channels; c++) sink[frame * channels + c] = source[c];
    frame++;
    if (frame * channels == sink.length) {
      frame = 0;
      if (successor != null) successor.step();
    }
  }
}
