// Stand-in for the processchains library, which no registry serves: one stage of the audio
// chain, which reads its source, writes its sink and then steps its successor.
package processchains;

public interface iConvertor {

  public void setSource(double[] source);

  public double[] getSink();

  public void registerSuccessor(iConvertor successor);

  public void step();
}
