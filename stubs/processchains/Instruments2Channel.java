// Stand-in for the processchains library, which no registry serves: sums the instruments into
// one value a channel and steps the rest of the chain. Once it has its instruments and a
// successor, a thread of its own drives the whole chain frame by frame; the sound card paces it.
package processchains;

public class Instruments2Channel implements Runnable {

  Instrument[] source;
  double[] sink;
  iConvertor successor;
  Thread thread;

  public Instruments2Channel(int sample_rate, int buffer_size, int channels) {
    sink = new double[channels];
  }

  public void setSource(Instrument[] source) {
    this.source = source;
    start();
  }

  public double[] getSink() {
    return sink;
  }

  public void registerSuccessor(iConvertor successor) {
    this.successor = successor;
    start();
  }

  void start() {
    if (source != null && successor != null && thread == null) {
      thread = new Thread(this);
      thread.setDaemon(true);
      thread.start();
    }
  }

  public void step() {
    for (int c = 0; c < sink.length; c++) sink[c] = 0;
    for (int i = 0; i < source.length; i++) {
      source[i].step();
      double[] s = source[i].getSink();
      for (int c = 0; c < sink.length; c++) sink[c] += s[c];
    }
    successor.step();
  }

  public void run() {
    while (true) step();
  }
}
