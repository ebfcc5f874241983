// Stand-in for the processchains library, which no registry serves: an instrument is a stage
// of the chain whose sink holds one value a channel after each step.
package processchains;

public abstract class Instrument implements iConvertor {
}
