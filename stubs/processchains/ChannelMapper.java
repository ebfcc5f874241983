// Stand-in for the processchains library, which no registry serves: channel i of the sink is
// channel map[i] of the source.
package processchains;

public class ChannelMapper implements iConvertor {

  int[] map;
  double[] source;
  double[] sink;
  iConvertor successor;

  public ChannelMapper(int[] map) {
    this.map = map;
    sink = new double[map.length];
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
    for (int i = 0; i < sink.length; i++) sink[i] = source[map[i]];
    if (successor != null) successor.step();
  }
}
