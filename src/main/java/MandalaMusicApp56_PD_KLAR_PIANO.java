/*
 * Lets a user fill a square grid of digits 0 to 9 by touch, and turns closed square rings of cells
 * ("frames") whose digits repeat with a period into several voices of music. Each grid edit goes
 * through FrameTools, which appends completed periodic rings to frames. Score then flattens those
 * rings into digit rows (sequences, freqscore) and into MIDI rows (midiscore), using the percent,
 * range and voice settings held in param. A Player thread steps through midiscore at param[9]
 * beats per minute and plays each note on one of Seq's four sample-based WavInstruments,
 * optionally also sending it as a UDP text message. Each of ten slots keeps its grid, param list,
 * frames and history in four text files, and setup() writes default files, loads slot 0 and only
 * then starts the sound chain and the two background threads.
 */
import hypermedia.net.UDP;

import java.util.ArrayList;
import processchains.Channel2Buffer;
import processchains.ChannelMapper;
import processchains.Instrument;
import processchains.Instruments2Channel;
import processchains.Soundcard;
import processchains.Utilities;
import processchains.iConvertor;
import processchains.wavfiles.WavLoader;

import processing.core.PApplet;

/**
 * MandalaMusicApp56_PD_KLAR_PIANO – Mandala colouring.
 *
 * The Mandala grid is coloured frame by frame and can be viewed from four rotations simultaneously.
 */
public class MandalaMusicApp56_PD_KLAR_PIANO extends PApplet {
   // App zum Komponieren von klassischen (Klavier-) Musikstuecken

	public class WavInstrument extends Instrument {

		/**
		 * Volume change per second for the ramp in step(): each call moves a channel volume by
		 * dV/sample_rate toward its target. At 44100 Hz that is about 2.27 per step, far more than
		 * the 0.04 to 0.06 gains Seq sets, so with those gains a new target is reached within one
		 * step.
		 */
		double dV = 100000;
		
		/**
		 * One output value per channel, rewritten by each step() call and handed out as the same
		 * array by getSink().
		 */
		double[] channel;
		/**
		 * Current per-channel gains, which step() ramps toward volume_new; volume_new stays null
		 * until setSource() is called, and step() then skips the ramp.
		 */
		double[] volume;
		double[] volume_new;
		int sample_rate;
		int midimin;
		int midimax;
		/**
		 * ton[i][0] and ton[i][1] are the left and right samples of the i-th loaded file.
		 */
		float[][][]ton;
		/**
		 * MIDI note each loaded file stands for, parsed from element i+1 of the specification
		 * array.
		 */
		int[]miditon;
		/**
		 * One row per MIDI note 0 to 127: [0] index of the nearest loaded sample, [1] frequency
		 * assumed for that sample, [2] frequency of the note itself; play() reads the step ratio
		 * [2]/[1] from it.
		 */
		double[][]midimapping;
		/**
		 * One row per polyphony slot: [0] sample index or -1 when free, [1] fractional read
		 * position, [2] position step per output sample, [3] stop position, [4] position where the
		 * fade-out starts, [5] and [6] left and right gain, [7] MIDI note.
		 */
		double[][]active;
		/**
		 * Offsets that rotate the volume array when step() mixes left and right into the output
		 * channels.
		 */
		int mapping_left;
		int mapping_right;

		@Override
		public double[]getSink(){
			return channel;
		}
		
		/**
		 * The body is empty, so no successor is kept by this instrument.
		 */
		public void registerSuccessor( iConvertor successor){}
		
		@Override
		public void setSource(double[] source) {
			// Stores the caller's array itself, so later writes into that array change the targets
			// step() ramps toward.
			this.volume_new = source;
		}
		
//		Version mit ungekürzten Instrumenten	
		
		public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right, int poly_max, int instrument_specification_index){
			// Specification layout: element 0 is a path prefix and each further element a note
			// number; the file name is prefix + note text + ".wav", so a prefix "p/" and note "60"
			// load "p/60.wav".
			this.sample_rate = sample_rate;
			this.mapping_left = mapping_left;
			this.mapping_right = mapping_right;
			this.volume = new double[number_of_channels];
			this.channel = new double[number_of_channels];
			WavLoader wavLoader = new WavLoader(pap);
			String[] instrument_specification = wavLoader.available_wav_files[instrument_specification_index];
			ton = new float[instrument_specification.length-1][][];
			miditon = new int[instrument_specification.length-1];
			
			// Starts inverted (min 127, max 0) so the first parsed note sets both bounds.
			midimin = 127;
			midimax = 0;
			
			for(int i=0; i < miditon.length; i++){
				// Parsing as double accepts texts like "60.0"; the cast then truncates any
				// fraction.
				miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
				if (miditon[i] < midimin) midimin = miditon[i];
				if (miditon[i] > midimax) midimax = miditon[i];
				// The file name uses the note text as written, not the parsed number.
				ton[i] = wavLoader.loadWavFromLib(  instrument_specification[0]+ instrument_specification[i+1]+".wav",1.0f,1.0f, sample_rate );
			}
			// Needs miditon complete, so it runs after the loading loop.
			findMidiMapping();
			// Eight columns match the slot layout described at the field; only column 0 is set to
			// -1 to mark every slot free, the rest stay 0.
			active = new double[poly_max][8];
			for(int i=0; i < active.length; i++){
				active[i][0] = -1;
			}
		}
		
		/**
		 * Manuelle Verschiebung der MIDI-Zuordnung 
		 * @param pap
		 * @param number_of_channels
		 * @param sample_rate
		 * @param mapping_left
		 * @param mapping_right
		 * @param poly_max
		 * @param instrument_specification_index
		 * @param cutoff
		 * @param fadein
		 * @param diff_cent
		 */
		public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right, int poly_max, 
				int instrument_specification_index, int cutoff, int fadein, double diff_cent) {
			this.sample_rate = sample_rate;
			this.mapping_left = mapping_left;
			this.mapping_right = mapping_right;
			this.volume = new double[number_of_channels];
			this.channel = new double[number_of_channels];
			WavLoader wavLoader = new WavLoader(pap);
			String[] instrument_specification = wavLoader.available_wav_files[instrument_specification_index];
			ton = new float[instrument_specification.length-1][][];
			miditon = new int[instrument_specification.length-1];
			
			midimin = 127;
			midimax = 0;
			
			for(int i=0; i < miditon.length; i++){
				miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
				if (miditon[i] < midimin) midimin = miditon[i];
				if (miditon[i] > midimax) midimax = miditon[i];
				ton[i] = wavLoader.loadWavFromLib(  instrument_specification[0]+ instrument_specification[i+1]+".wav",1.0f,1.0f, sample_rate );
			}
			// Same loading as the first constructor; the mapping here shifts the assumed sample
			// pitch by diff_cent.
			findMidiMapping(diff_cent);
			active = new double[poly_max][8];
			for(int i=0; i < active.length; i++){
				active[i][0] = -1;
			}
		}
		
		/**
		 * Gekürzte Instrumente
		 * @param pap
		 * @param number_of_channels
		 * @param sample_rate
		 * @param mapping_left
		 * @param mapping_right
		 * @param poly_max
		 * @param instrument_specification_index
		 * @param cutoff
		 * @param fadein
		 * @param diff_cent
		 * @param max_samples
		 * @param fade_out_samples
		 */
		public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right, int poly_max, 
				int instrument_specification_index, int cutoff, int fadein, double diff_cent, int max_samples, int fade_out_samples) {
			// Loads each file through the loader's max_samples variant and then fades out its tail
			// over fade_out_samples samples.
			this.sample_rate = sample_rate;
			this.mapping_left = mapping_left;
			this.mapping_right = mapping_right;
			this.volume = new double[number_of_channels];
			this.channel = new double[number_of_channels];
			WavLoader wavLoader = new WavLoader(pap);
			String[] instrument_specification = wavLoader.available_wav_files[instrument_specification_index];
			ton = new float[instrument_specification.length-1][][];
			miditon = new int[instrument_specification.length-1];
			
			midimin = 127;
			midimax = 0;
			
			for(int i=0; i < miditon.length; i++){
				miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
				if (miditon[i] < midimin) midimin = miditon[i];
				if (miditon[i] > midimax) midimax = miditon[i];
				// max_samples is passed straight to the loader, which decides how it limits the
				// length.
				ton[i] = wavLoader.loadWavFromLib(  instrument_specification[0]+ instrument_specification[i+1]+".wav",1.0f,1.0f, sample_rate, max_samples);
				
				// Ausblenden:
				int fade_out = fade_out_samples;
				// Clamping to length-1 keeps every index length-1-kk at 1 or above; only the left
				// channel length is checked, so both channels are taken to be the same length.
				if (fade_out > ton[i][0].length -1) fade_out = ton[i][0].length -1;
				for(int kk=0; kk < fade_out; kk++){
					// The last sample is scaled by 0 and earlier ones rise linearly: with fade_out
					// 4 the last four samples get 0, 0.25, 0.5 and 0.75 counted from the end.
					double fade = kk / (double)fade_out;
					ton[i][0][ton[i][0].length-1-kk] *= fade;
					ton[i][1][ton[i][1].length-1-kk] *= fade;
				}
			}
			findMidiMapping(diff_cent);
			active = new double[poly_max][8];
			for(int i=0; i < active.length; i++){
				active[i][0] = -1;
			}
		}

		
//		Version mit String[]-Übergabe statt int/i.e. ungekürzt
		
		public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right, int poly_max, String[]instrument_specification){
			// Takes the specification array directly instead of an index into available_wav_files,
			// and loads through loadWav rather than loadWavFromLib.
			this.sample_rate = sample_rate;
			this.mapping_left = mapping_left;
			this.mapping_right = mapping_right;
			this.volume = new double[number_of_channels];
			this.channel = new double[number_of_channels];
			WavLoader wavLoader = new WavLoader(pap);
			ton = new float[instrument_specification.length-1][][];
			miditon = new int[instrument_specification.length-1];
			midimin = 127;
			midimax = 0;
			for(int i=0; i < miditon.length; i++){
				miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
				if (miditon[i] < midimin) midimin = miditon[i];
				if (miditon[i] > midimax) midimax = miditon[i];
				ton[i] = wavLoader.loadWav(  instrument_specification[0]+ instrument_specification[i+1]+".wav",1.0f,1.0f, sample_rate );
			}
			findMidiMapping();
			active = new double[poly_max][8];
			for(int i=0; i < active.length; i++){
				active[i][0] = -1;
			}
			
		}
		
		/**
		 * Version mit String[]-Übergabe as des gekürzten Instruments
		 * @param pap
		 * @param number_of_channels
		 * @param sample_rate
		 * @param mapping_left
		 * @param mapping_right
		 * @param poly_max
		 * @param instrument_specification
		 * @param cutoff
		 * @param fadein
		 * @param diff_cent
		 */
		public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right,
				int poly_max, String[] instrument_specification, int cutoff, int fadein, double diff_cent) {
			// Drops the first cutoff samples of each file and ramps the first fadein samples of
			// what remains up from silence.
			this.sample_rate = sample_rate;
			this.mapping_left = mapping_left;
			this.mapping_right = mapping_right;
			this.volume = new double[number_of_channels];
			this.channel = new double[number_of_channels];
			WavLoader wavLoader = new WavLoader(pap);
			ton = new float[instrument_specification.length-1][][];
			miditon = new int[instrument_specification.length-1];
			midimin = 127;
			midimax = 0;
			for(int i=0; i < miditon.length; i++){
				miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
				if (miditon[i] < midimin) midimin = miditon[i];
				if (miditon[i] > midimax) midimax = miditon[i];
				float[][]source = wavLoader.loadWav(  instrument_specification[0]+ instrument_specification[i+1]+".wav",1.0f,1.0f, sample_rate );
				
				// cutoff
				float[][]ton_cut = new float[2][source[0].length - cutoff];
				for(int kk=0;kk<ton_cut[0].length; kk++){
					ton_cut[0][kk] = source[0][kk + cutoff];
					ton_cut[1][kk] = source[1][kk + cutoff];
				}
				
				// fadein
				for(int kk=0;kk<fadein; kk++){
					// Scales sample kk by kk/fadein: with fadein 4 the first four samples get 0,
					// 0.25, 0.5 and 0.75; fadein must not exceed the cut length.
					ton_cut[0][kk] = (ton_cut[0][kk]*kk)/fadein;
					ton_cut[1][kk] = (ton_cut[1][kk]*kk)/fadein;
				}
				
				ton[i] = ton_cut;
			}
			findMidiMapping(diff_cent);
			active = new double[poly_max][8];
			for(int i=0; i < active.length; i++){
				active[i][0] = -1;
			}
			
		}
	
		/**
		 * Version mit String[]-Übergabe as des gekürzten Instruments, mit kuerzeren Samples
		 * @param pap
		 * @param number_of_channels
		 * @param sample_rate
		 * @param mapping_left
		 * @param mapping_right
		 * @param poly_max
		 * @param instrument_specification
		 * @param cutoff
		 * @param fadein
		 * @param diff_cent
		 * @param max_samples
		 * @param fade_out_samples
		 */
		public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right,
				int poly_max, String[] instrument_specification, int cutoff, int fadein, double diff_cent, int max_samples,
				int fade_out_samples) {
			// Combines the cutoff and fade-in of the previous constructor with the max_samples
			// load and tail fade-out.
			this.sample_rate = sample_rate;
			this.mapping_left = mapping_left;
			this.mapping_right = mapping_right;
			this.volume = new double[number_of_channels];
			this.channel = new double[number_of_channels];
			WavLoader wavLoader = new WavLoader(pap);
			ton = new float[instrument_specification.length-1][][];
			miditon = new int[instrument_specification.length-1];
			midimin = 127;
			midimax = 0;
			for(int i=0; i < miditon.length; i++){
				miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
				if (miditon[i] < midimin) midimin = miditon[i];
				if (miditon[i] > midimax) midimax = miditon[i];
				float[][]source = wavLoader.loadWav(  instrument_specification[0]+ instrument_specification[i+1]+".wav",1.0f,1.0f, sample_rate, max_samples );
				
				// cutoff
				float[][]ton_cut = new float[2][source[0].length - cutoff];
				for(int kk=0;kk<ton_cut[0].length; kk++){
					ton_cut[0][kk] = source[0][kk + cutoff];
					ton_cut[1][kk] = source[1][kk + cutoff];
				}
				
				// fadein
				for(int kk=0;kk<fadein; kk++){
					ton_cut[0][kk] = (ton_cut[0][kk]*kk)/fadein;
					ton_cut[1][kk] = (ton_cut[1][kk]*kk)/fadein;
				}
				
				ton[i] = ton_cut;
				
				// Ausblenden:
				int fade_out = fade_out_samples;
				if (fade_out > ton[i][0].length -1) fade_out = ton[i][0].length -1;
				for(int kk=0; kk < fade_out; kk++){
					double fade = kk / (double)fade_out;
					ton[i][0][ton[i][0].length-1-kk] *= fade;
					ton[i][1][ton[i][1].length-1-kk] *= fade;
				}
			}
			findMidiMapping(diff_cent);
			active = new double[poly_max][8];
			for(int i=0; i < active.length; i++){
				active[i][0] = -1;
			}
			
		}
		
		/**
		 * For every MIDI note, picks the loaded sample whose note is closest in absolute distance;
		 * because of <= a tie goes to the later entry, so with samples at 60 and 64 listed in that
		 * order, note 62 uses the 64 sample. At least one sample is needed, since miditon[0] is
		 * read otherwise.
		 */
		private void findMidiMapping(){	
			midimapping = new double[128][3];
			for(int k=0; k < midimapping.length; k++){
				int soll_midi = k; 
				int diff_min=Integer.MAX_VALUE;
				int inx_best=0;
				for(int p=0; p < miditon.length; p++){
					int ist_midi = miditon[p];
					int diff_neu = ist_midi - soll_midi;
					if( diff_neu < 0) diff_neu = -diff_neu;
					if( diff_neu <= diff_min){
						diff_min = diff_neu;
						inx_best = p;	
					}
				}
				midimapping[k][0] = inx_best;
				midimapping[k][1] = Utilities.midi2Frequency(miditon[inx_best]);
				midimapping[k][2] = Utilities.midi2Frequency(k);
			}
		}
		
		/**
		 * Same nearest-sample search; diff_cent is added as hundredths of a semitone to the
		 * sample's note before conversion, so +100 cents assumes a sample one semitone higher,
		 * giving a smaller step ratio and a lower played pitch.
		 */
		private void findMidiMapping( double diff_cent ){	
			midimapping = new double[128][3];
			for(int k=0; k < midimapping.length; k++){
				int soll_midi = k; 
				int diff_min=Integer.MAX_VALUE;
				int inx_best=0;
				for(int p=0; p < miditon.length; p++){
					int ist_midi = miditon[p];
					int diff_neu = ist_midi - soll_midi;
					if( diff_neu < 0) diff_neu = -diff_neu;
					if( diff_neu <= diff_min){
						diff_min = diff_neu;
						inx_best = p;
					}
				}
				midimapping[k][0] = inx_best;
				// Cent-Verschiebung in Halbtoenen
				midimapping[k][1] = Utilities.midi2Frequency(miditon[inx_best]+diff_cent*0.01f);
				midimapping[k][2] = Utilities.midi2Frequency(k);
			}
		}

		
		int INDEX=0;
		
		/**
		 * Produces one stereo output value per call: first ramps the channel volumes, then sums
		 * all active slots, then writes the mix into channel.
		 */
		public void step(){
			// A. Volume anpassen
			if( volume_new != null){
			for( int i=0; i < volume.length; i++){
				if( volume[i] < volume_new[i]){ 
					volume[i] += dV/sample_rate;
					if( volume[i] > volume_new[i]) volume[i] = volume_new[i]; 
				}
				if( volume[i] > volume_new[i]){ 
					volume[i] -= dV/sample_rate;
					if( volume[i] < volume_new[i]) volume[i] = volume_new[i]; 
				}
			}
			}
			
			// B. Töne spielen
			double left = 0.0d;
			double right = 0.0d;

			for(int i=0; i < active.length; i++){
				if( active[i][0] >= 0){
					double[] act = active[i];
					
					// Fade-out
					double fade=1.0d;
					// Linear fade from 1 at position [4] down to 0 at [3]; after stop() with 4410
					// fade samples, a slot halfway through that span is at 0.5.
					if( act[1] >= act[4]){
						fade = 1.0d-(act[1]-act[4])/(act[3]-act[4]);
					}

					// Linear interpolation between neighbouring samples: position 10.25 reads
					// index 10 with weight 0.75 and index 11 with weight 0.25; on an integer
					// position both indices are equal and the second weight is 0.
					double inx1 = Math.floor(act[1]);
					double inx2 = Math.ceil(act[1]);
					double fr2 = act[1]-inx1;
					double fr1 = 1.0 - fr2;

					double l1=fr1*ton[(int)act[0]][0][(int)inx1]; 
					double l2=fr2*ton[(int)act[0]][0][(int)inx2];

					double r1=fr1*ton[(int)act[0]][1][(int)inx1]; 
					double r2=fr2*ton[(int)act[0]][1][(int)inx2];

					// Links/rechts richtig machen
					left +=  fade*0.5f*( l1 + l2 )*act[5];
					right += fade*0.5f*( r1 + r2 )*act[6];
					// The position advances by the step ratio, so a ratio of 1.1225 plays the
					// sample about two semitones higher.
					act[1] += act[2];

					// The check runs after the advance, so a slot that reaches its stop is never
					// read again; play() sets stop to length-2, which keeps the ceil index inside
					// the array.
					if( active[i][1] >= active[i][3] ){
						active[i][0] = -1;
					}
				}
			}
			for(int i=0; i < channel.length; i++){
				// Channel i takes left times volume[(i+mapping_left)%n] plus right times
				// volume[(i+mapping_right)%n]; with two channels, offsets 0 and 1 and volume
				// {0.06,0.04}, channel 0 gets 0.06L+0.04R and channel 1 gets 0.04L+0.06R.
				channel[i] = volume[(i+mapping_left)%volume.length]*left + volume[(i+mapping_right)%volume.length]*right ;
			}
		}
		
		public int getMidimin() {
			return midimin;
		}

		public int getMidimax() {
			return midimax;
		}

		/**
		 * Overrides the note range that Seq checks before playing; the nearest-sample mapping is
		 * not changed.
		 */
		public void setMidimin(int midimin) {
			this.midimin = midimin;
		}

		public void setMidimax(int midimax) {
			this.midimax = midimax;
		}

		/**
		 * Writes every slot field except the MIDI note [7]; the caller picks the slot, and ton is
		 * a sample index, not a note.
		 */
		public synchronized void setActive(int inx_active, double ton, double index, double step, double stop, double fade) {
			active[inx_active][0] = ton;
			active[inx_active][1] = index;
			active[inx_active][2] = step;
			active[inx_active][3] = stop;
			active[inx_active][4] = fade;
			active[inx_active][5] = 1.0;
			active[inx_active][6] = 1.0;
		}

		public synchronized void setActive(int inx_active, double ton, double index, double step, double stop, double fade, double left, double right ) {
			active[inx_active][0] = ton;
			active[inx_active][1] = index;
			active[inx_active][2] = step;
			active[inx_active][3] = stop;
			active[inx_active][4] = fade;
			active[inx_active][5] = left;
			active[inx_active][6] = right;
		}
		
		/**
		 * Takes the first free slot; when all slots are busy the note is dropped without notice.
		 * midi must be 0 to 127 to index midimapping.
		 */
		public void play(int midi){
			for( int i=0; i < active.length; i++){
				if( active[i][0] == -1){
					active[i][1] = 0.0d;
					// Step ratio from target and sample frequency; note 62 on a sample recorded at
					// 60 gives 2^(2/12), about 1.1225.
					active[i][2] = midimapping[midi][2]/midimapping[midi][1];
					active[i][3] = ton[(int)midimapping[midi][0]][0].length-2;
					// Fade start equals stop, so the note plays at full level to the end unless
					// stop() moves these two values.
					active[i][4] = active[i][3];
					// The sample index goes into column 0 after the other fields, since step()
					// treats a slot as playing as soon as column 0 is 0 or above.
					active[i][0] = midimapping[midi][0];
					active[i][5] = 1.0;
					active[i][6] = 1.0;
					active[i][7] = midi;
					break;		
				}
			}
		}
		
		public void play(int midi, double left, double right){
			for( int i=0; i < active.length; i++){
				if( active[i][0] == -1){
					active[i][1] = 0.0d;
					active[i][2] = midimapping[midi][2]/midimapping[midi][1];
					active[i][3] = ton[(int)midimapping[midi][0]][0].length-2;
					active[i][4] = active[i][3];
					active[i][0] = midimapping[midi][0];
					active[i][5] = left;
					active[i][6] = right;
					active[i][7] = midi;
					break;
				}
			}
		}
		
		/**
		 * Converts the fade time into sample positions and shortens only notes with more than that
		 * left: 100 ms at 44100 Hz is 4410, so a note at position 1000 of 50000 gets stop 5409 and
		 * starts fading at 1000. Positions move by the step ratio per output sample, so a faster
		 * step fades out sooner in real time.
		 */
		public void stop(int fade_out_ms){
			double fade_out_samples = (double)sample_rate*fade_out_ms/1000.0;
			for( int i=0; i < active.length; i++){
				if( active[i][0] >= 0){ 
					if( active[i][3] - active[i][1] > fade_out_samples ){
						active[i][3] = active[i][1] + fade_out_samples -1;
						active[i][4] = active[i][1];
					}
				}
			}
		}
		
		/**
		 * Same shortening, limited to slots whose stored MIDI note [7] matches.
		 */
		public void stop(int fade_out_ms, int midi){
			double fade_out_samples = (double)sample_rate*fade_out_ms/1000.0;
			for( int i=0; i < active.length; i++){
				if( active[i][7] == midi && active[i][0] >= 0){ 
					if( active[i][3] - active[i][1] > fade_out_samples ){
						active[i][3] = active[i][1] + fade_out_samples -1;
						active[i][4] = active[i][1];
					}
				}
			}
		}
	}
	

	/**
	 * When set, grid edits, slider releases, loads and BACK rebuild the score at once through
	 * update().
	 */
	boolean UPDATE = false;
	boolean MUTE = false;
	/**
	 * 0 means no UDP socket, 1 an open socket that sends notes, -1 a failed open; the 'u' key
	 * moves between them.
	 */
	int HOTSPOTM=0;
	/**
	 * Start time of the instruction screen; draw() shows it for ten seconds from here and a touch
	 * in that time resets it.
	 */
	long TTTT = System.currentTimeMillis();

	int XXX=0,III=0;
	String IP=null;
	/**
	 * PERFORM and SELFTEST are the two flags the Dump thread polls; both must be true before it
	 * sends.
	 */
	boolean PERFORM = false;
	boolean SELFTEST = false;
	
	/* UDP */
	UDP udp = null;
	/* sender address of the last received message, set inside receive() */
	String IPADDRESS = "localhost";
    /**
     * the port the server is listening to
     */
	int PORT = 6100;
	
	/**
	 * When true, the Player skips local playback through Seq.
	 */
	boolean MIDI = false;
	/**
	 * When true, the Player prints one line per played note.
	 */
	boolean MAINTENANCE = true;
	
	Dump dump;
	
	Seq seq;

	/**
	 * Instruction text drawn by draw() during the first ten seconds.
	 */
	String ANLEITUNG = "MANDALA MUSIC © copyright 2025 by Jane Doe\n Touch the screen to keep this page longer.\n The aim is to create square frames consisting of\nperiodic number sequences.\n Periodic number sequences are, for example: 1212\n234234234234 11261126 and so on.\n It makes sense to use parts of existing frames to save space.\nPressing three times NEXT shows an example.\n NEXT switches between 10 memory locations for mandalas\nof different sizes. \n These can be deleted with CLEAR, saved with SAVE and\nloaded with LOAD.\n BACK deletes the last completed frame.\n UPDATE changes the current figure to music\n MUTE stops sound, hotspotM send Midi to hotspot\nVIEW changes the display type: numbers, symbols,\npiano roll, mandala. \n Lower wheel: Tempo of the music, upper wheel: Factor when\ntransferring the frames to midi tones.\n Colored wheel: Selection of the digit to be entered.\n VOICES: Number of voices (1..4).\nsee also: mandala-music.example/mandala-music.example/25_UbiMus/02_Mandala_Music\n";
	
	/**
	 * Number of slots per WavInstrument, passed to Seq in setup().
	 */
	int MAX_POLYPHONY = 20;
	int SUSTAIN = 0;
	/**
	 * Evaluates once at construction to (0+10)*10 = 100 ms; later changes to SUSTAIN do not change
	 * it.
	 */
	int FADE_OUT_MS = (SUSTAIN+10)*10;	
	int VOICE0 = 3;
	int VOICE1 = 0;
	/**
	 * Scales the gains the Player passes to Seq, divided by 127.
	 */
	int VELMAX = 40;
	int MAXTONES = 6;
	int MAX_STIMMEN = 4;
	/**
	 * Upper bound of the percent slider and of the percent search in updateMidiScore(); PRANGE_MAX
	 * uses the same bound for the search range slider.
	 */
	int PERCENT_MAX = 200*10;
	int PRANGE_MAX = PERCENT_MAX; 
//// DIRECTORIES /////////////////////////////////////////////////////////////////////////////////////////////
	String PREFIX = ""; // "" or "data/";
  /*
   If you want to put the files directly into the sketch-directory,
   you should use PREFIX="".
   If you want to put the files in a separate directory "data" 
   in the sketch-directory, you should use PREFIX="data/".
   */
//// PARAMETER-LIST ///////////////////////////////////////////////////////////////////////////////////////////
	int[] param = {0, 12, 0, 0, 0, 0, 0,0, 100, 60, 15, 0 };
	/**
	 * Of the param array above, the shown code uses [1] grid size, [6] view 0 to 3, [7] slot 0 to
	 * 9, [8] percent, [9] beats per minute, [10] row in KOMBI and [11] percent search range. INX
	 * is the digit currently selected for entry.
	 */
	int MIDIMIN=24, MIDIMAX=108, MODE=0, INX=0;
	/**
	 * Grid size per slot; slots come in pairs of equal size, so frametools has one entry per pair,
	 * indexed by slot/2.
	 */
	int[] msize = {	12, 12, 18, 18, 24, 24, 30, 30, 36, 36 };
	/**
	 * Starts with slot 0's size; the letter keys replace MSIZE and mandala when a slot is loaded.
	 */
	int MSIZE = msize[0];
	int[][] mandala = new int[MSIZE][MSIZE];
	float TEXTSIZE = 4, TEXTSIZE2 = 4, TEXTSIZE3 = 4; 
	/* mandala class instance */
	Mandala MANDALA ;
	int STARTING_NUMBER = 0;
	/**
	 * RGB per digit; cell values index this table, so they must stay 0 to 9.
	 */
	int[][] COL = 		{ {32,32,32}, {240,240,240}, {64,64,255}, {255,0,0}, {100,100,200}, {0,255,0}, {255,0,255}, {255,255,0}, {155,155,255}, {200,100,100} };
	RingSelect ringselectnumber; 
	Symbol symbol = new Symbol();
	RingSlider sliderPERCENT, sliderBPM, sliderPDRIVE;
	
	// variables for frames related musical informations
	// frames includes midi values of frames
	// history includes all framesof one history
	ArrayList<int[]> frames = new ArrayList<int[]>();
	/**
	 * history holds {row, column, digit, seconds()} per entry made; frames holds {row, column,
	 * size} of each completed ring, its top-left cell and edge length.
	 */
	ArrayList<int[]> history = new ArrayList<int[]>();
	// frametools class instance
	FrameTools[] frametools = new FrameTools[msize.length/2];
	FrameTools FRAMETOOLS;
	Score score = new Score(); 
	
	/* player class instance */
	Player player;

	/**
	 * Four ranges, the same count as MAX_STIMMEN.
     * Accepted MIDI note range per source 0 to 3; notes outside it count as rests both when
     * playing and when drawing.
	 */
	int[] midimin = {64, 53, 36, 36};
	/**
	 * Voice 0 accepts 64 to 93, voice 1 53 to 84, voices 2 and 3 36 to 60.
	 */
	int[] midimax = {93, 84, 60, 60};

//	Erste Ebene der kombinatorischen Möglichkeiten	
//	             1,   2,   3,   4,   5,   6,   7,   8,   9,  10,  11,  12,  13,   14,   15
	int[][] KOMBI ={ {1,0,0,0},{0,2,0,0},{0,0,3,0},{0,0,0,4},{1,2,0,0},{1,0,3,0},{1,0,0,4},{0,2,3,0},{0,2,0,4},{0,0,3,4},{1,2,3,0},{1,2,0,4},{1,0,3,4},{0,2,3,4},{1,2,3,4}}; 

	

	/**
	 * Eleven entries are created in setup() with index 8 left null, which the draw and mouse loops
	 * skip.
	 */
	Button[] button;

	/**
	 * The keyPressed function is used for keyboard control of the mandala app,
	 * also called by the buttons.
	 * # init, + dump, 0-9 ring number, a-j load mandala, k print listing, l load,
	 * m mute, n/p recording off/on, q voices, r save score, s save, u hotspot,
	 * v param[6], w auto update, x erase, y next mandala, z erase last frame
	 */
	public void keyPressed(char key) {
		switch (key) {

		// init, calls initAll()
		case '#':
			// Overwrites the files of all ten slots with their defaults.
			initAll();

			if (UPDATE)
				update();
			break;

		// save
		// call saveMandala(), saveParamlist(), saveFrames(), saveHistory()
		case 's':
			// Writes the grid, param list, history and frames of the current slot to its four
			// files.
			saveMandala(param[7], MANDALA.get());
			saveParamlist(param[7], param);
			saveHistory(param[7], history);
			saveFrames(param[7], frames);
			break;

		// load
		case 'l':
			LOAD();
			if (UPDATE)
				update();
			break;

		// load mandala a ... j
		case 'a':
		case 'b':
		case 'c':
		case 'd':
		case 'e':
		case 'f':
		case 'g':
		case 'h':
		case 'i':
		case 'j':
			// Reloads only when a different slot is asked for; LOAD() sets param[7] to -1 to force
			// a reload of the same slot.
			if (param[7] != key - 'a') {
				// The file's list replaces the whole param array; slot number and size are then
				// set from the key so they match the file names and msize.
				param = loadParamlist(key - 'a');
				param[7] = key - 'a';
				MSIZE = msize[param[7]];
				param[1] = MSIZE;
				mandala = loadMandala(param[7]);
				sliderPERCENT.set(param[8]);
				sliderBPM.set(param[9]);
				sliderPDRIVE.set(param[11]);
				history = loadHistory(param[7]);
				frames = loadFrames(param[7]);
				// MANDALA copies the loaded grid, so mandala and MANDALA.m are two arrays with
				// equal content; edits write both.
				MANDALA.set(mandala);
				// Slots 2n and 2n+1 share a size and therefore the same FrameTools.
				FRAMETOOLS = frametools[param[7]/2];
				button[5].label = ("NEXT:"+param[7]);
				if (UPDATE)
					update();
			}
			break;

		//load next mandala
		case 'y':
			// Wraps from slot 9 back to 0 and loads that slot through its letter.
			int NUM=param[7];

			NUM++;
			if (NUM > 9) {
				NUM=0;
			}
			keyPressed((char)('a'+NUM));

			// update mandala picture
			if (UPDATE)
				update();


			break;

		// mute
		case 'm':
			MUTE = !MUTE;
			if (MUTE) {
				button[10].setColor(255, 0, 0);
			}else {
				button[10].setColor(127, 127, 127);
				// Unmuting restarts playback at the first score column.
				player.tic = 0;
			}
			break;

			// dump the files of the current mandala
			case '+':
				dump.perform();
				break;
				
				
			// select ring number 0 ... 9
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// The digit key picks the value to enter and moves the ring selector to match.
				INX = (key - '0');
				ringselectnumber.set(INX);
				break;

			case 'p':
				// Only arms recording; the recording itself starts when the UDP connection is
				// switched on with 'u'.
				player.READY_FOR_RECORDING = true;
				break;

			case 'n':
				player.READY_FOR_RECORDING = false;
				break;



			case 'q':
				// Steps through the fifteen rows of KOMBI; a nonzero entry at position j turns
				// voice j on.
				int NUMV = param[10];
				NUMV++;
				NUMV=(NUMV % KOMBI.length);
				param[10] = NUMV;

				String KOMB = "";
				if (KOMBI[param[10]][0] == 0) {
					KOMB += ".";
				}else {
					KOMB += "1";
				}
				if (KOMBI[param[10]][1] == 0) {
					KOMB += ".";
				}else {
					KOMB += "2";
				}
				if (KOMBI[param[10]][2] == 0) {
					KOMB += ".";
				}else {
					KOMB += "3";
				}
				if (KOMBI[param[10]][3] == 0) {
					KOMB += ".";
				}else {
					KOMB += "4";
				}
				// Row 5, {1,0,3,0}, gives the label "VOICE1.3.".
				button[9].label=("VOICE"+KOMB);

				break;



			case 'r':
				player.saveScore();
				break;

				// hotspot
			case 'u':
				if (HOTSPOTM == 0) {
					try {
						if (udp != null)
							udp.close();
						// Listens on port 6000, while sends go to PORT 6100; receive() below has
						// the handler signature this library calls for incoming data.
						udp = new UDP(this, 6000);
						udp.listen(true);
						HOTSPOTM = 1;
						button[2].setColor(0, 255, 0);
						player.tic = 0;
						if (player.READY_FOR_RECORDING)
							player.startRecording();
					}
					catch (Exception eeee) {
						println(eeee);
						// After a failed open the button turns red, and the next press takes the
						// else branch and resets the state to 0.
						HOTSPOTM = -1;
						button[2].setColor(255, 0, 0);
					}
				} else {
					// Recording is stopped before the socket closes, because stopRecording() sends
					// the recorded score only while udp exists and HOTSPOTM is 1.
					if (player.READY_FOR_RECORDING)
						player.stopRecording();
					if (udp != null)
						udp.close();
					udp = null;
					HOTSPOTM = 0;
					button[2].setColor(127, 127, 127);
				}
				break;

				// print mandala, param, frames and history as Java listing
			case 'k':
				// Prints grid, param, frames and history in Java array-literal form, the same
				// layout as the fields of Example1.
				int[][] m = MANDALA.m;
				println("int[][] m={");
				for (int i=0; i<m.length; i++) {
					print("    {");
					for (int k=0; k<m[i].length; k++) {
						print(m[i][k]);
						if (k < m[i].length-1)
							print(",");
					}
					print("}");
					if (i < m.length-1)
						print(",");
					println();
				}
				println("};");

				print("int[] param = {");
				for (int i=0; i<param.length; i++) {
					print(param[i]);
					if (i<param.length-1)
						print(",");
				}
				println("};");

				println("int[][] frames = {");
				for (int i=0; i<frames.size(); i++) {
					print("    {");
					int[] arr = frames.get(i);
					for (int k=0; k<arr.length; k++) {
						print(arr[k]);
						if (k < arr.length-1)
							print(",");
					}
					print("}");
					if (i < frames.size()-1)
						print(",");
					println();
				}
				println("};");

				println("int[][] history = {");
				for (int i=0; i<history.size(); i++) {
					print("    {");
					int[] arr = history.get(i);
					for (int k=0; k<arr.length; k++) {
						print(arr[k]);
						if (k < arr.length-1)
							print(",");
					}
					print("}");
					if (i < history.size()-1)
						print(",");
					println();
				}
				println("};");
				break;

				// toggle automatic update
			case 'w':
				// Turning it on rebuilds the score at once.
				UPDATE=!UPDATE;
				if (UPDATE) {
					update();
					button[1].setColor(50, 255, 50);
				} else
					button[1].setColor(127, 127, 127);
				
				break;

				// cycle param[6] through 0, 1, 2, 3
			case 'v':
				// The value selects the view in draw(): 0 digits, 1 symbols, 2 scrolling score, 3
				// four mirrored quadrants.
				if (param[6] == 0)
					param[6] = 1;
				else if (param[6] == 1)
					param[6] = 2;
				else if (param[6] == 2)
					param[6] = 3;
				else
					param[6] = 0;
				break;

				// erase mandala, frames and history, calls clear() in Mandala
			case 'x':
				// Both grid copies are zeroed: mandala here, MANDALA.m by clear(), which also
				// rebuilds the score when UPDATE is on.
				frames.clear();
			history.clear();
			for (int i=0; i<mandala.length; i++) {
				for (int k=0; k<mandala[i].length; k++) {
					mandala[i][k] = 0;
				}
			}
			MANDALA.clear();
			break;

			// ERASE ALL NOTES OF LAST FRAME
		case 'z':
			// Walks the four edges of the last frame in the same order FrameTools uses; a frame
			// {2,3,3} visits (2,3),(3,3),(4,3),(4,4),(4,5),(3,5),(2,5),(2,4). Cells not on any
			// earlier frame are zeroed in both grids, and the first history entry for each is
			// removed. With no frames nothing happens.
			if (frames.size()>0) {
				int i = frames.get(frames.size()-1)[0];
				int k = frames.get(frames.size()-1)[1];
				int u = frames.get(frames.size()-1)[2];

				int ii=i;
				int kk=k;
				for (ii = i; ii < i + u - 1; ii++) {
					if (false == isPartOfFrame(ii, kk)) {
						MANDALA.m[ii][kk] = 0;
						mandala[ii][kk] = 0;
						for (int v=0; v<history.size(); v++) {
							if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
								history.remove(v);
								break;
							}
						}
					}
				}
				ii=i+u-1;
				kk=k;
				for (kk = k; kk < k + u - 1; kk++) {

					if (false == isPartOfFrame(ii, kk)) {
						MANDALA.m[ii][kk] = 0;
						mandala[ii][kk] = 0;
						for (int v=0; v<history.size(); v++) {
							if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
								history.remove(v);
								break;
							}
						}
					}
				}
				ii=i+u-1;
				kk=k+u-1;
				for (ii = i+u-1; ii >=i+1; ii--) {
					if (false == isPartOfFrame(ii, kk)) {
						MANDALA.m[ii][kk] = 0;
						mandala[ii][kk] = 0;
						for (int v=0; v<history.size(); v++) {
							if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
								history.remove(v);
								break;
							}
						}
					}
				}
				ii=i;
				kk=k+u-1;
				for (kk = k+u-1; kk >=k+1; kk--) {
					if (false == isPartOfFrame(ii, kk)) {
						MANDALA.m[ii][kk] = 0;
						mandala[ii][kk] = 0;
						for (int v=0; v<history.size(); v++) {
							if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
								history.remove(v);
								break;
							}

						}

					}

				}

				// The frame is removed after its cells are checked, since isPartOfFrame() leaves
				// out exactly the last entry of frames.
				frames.remove(frames.size()-1);

				if (UPDATE)
					update();
			}
			break;
		}
	}

	/**
	 * update() takes the three wheels into param and turns the frames into the score.
	 */
	public void update() {
		// Copies the three slider values into param first, since the score steps below and the
		// Player read param.
		param[8] = sliderPERCENT.get();
		param[9] = sliderBPM.get();
		param[11] = sliderPDRIVE.get();
		// The three steps must run in this order: sequences feed freqscore, which feeds midiscore.
		// The Player thread reads midiscore while this runs.
		score.updateNumberPattern(frames, MANDALA.get());
		score.updateFreqScore();
		score.updateMidiScore(param[8], midimin, midimax);
	}

	/**
	 * LOAD() reloads the current mandala from its files, through the a ... j case.
	 */
	public void LOAD() {
		int NUM=param[7];
		// no mandala is loaded, so the letter case loads again
		param[7] = -1;
		keyPressed((char)('a'+NUM));
	}

	/**
	 * isPartOfFrame() is true where (i,k) lies on the border of a frame other than the last one.
	 */
	public boolean isPartOfFrame(int i, int k) {
		// Tests the cell against every frame except the last one; frames must hold at least one
		// entry, because subList(0, -1) throws otherwise.
		return MANDALA.changesExistingFrame(i, k, INX, new ArrayList<int[]>(frames.subList(0, frames.size()-1)));
	}
	
	/* receive from PureData */
	public void receive( byte[] data, String ip, int port ) {	// <-- extended handler

		// Decodes the bytes with the platform's default charset.
		String message = new String( data );

		// print the result
		
		IPADDRESS = ip;
		println( "receive: \""+message+"\" from "+ip+" on port "+port );
		
	}



	
	

	/**
	 * Instances of button class.
	 * button class includes function to create a button to draw on the applet, 
	 * mousePressed() calls keyPressed() in Main.
	 */
	public class Button {
		int inx;
		String label;
		char key;
		boolean PRESSED=false;

		float XOFFSET=0;

		/**
		 * Instances of button in the constructor.
		 * @param inx row of the button
		 * @param label text shown on the button
		 * @param key key passed to keyPressed() when pressed
		 */
		public Button(int inx, String label, char key) {
			this.inx=inx;
			this.label=label;
			this.key=key;
			// Reads height, so buttons must be built after the sketch size is known, as in
			// setup().
			XOFFSET = height*0.025f;
		}

		int R=127;
		int G=127;
		int B=127;
		/**
		 * setColor(), sets button colors
		 * @param r red
		 * @param g green
		 * @param b blue
		 */
		public void setColor(int r, int g, int b) {
			R=r;
			G=g;
			B=b;
		}

		/**
		 * draw() function which stores the shape to the current drawing
		 * Include pixel and color settings
		 */
		public void draw() {
			noStroke();
			if (PRESSED)
				fill(0);
			else
				fill(R, G, B);
			// Buttons stack in a column right of the grid square: row inx starts at inx*height/12,
			// so twelve rows fit, each height/6 wide.
			rect(height+XOFFSET, 	0 + (float)inx*height/12, 		height/6 , height/12);
			if (PRESSED)
				fill(255);
			else
				fill(0);

			textSize(TEXTSIZE3);

			text(label, height+height/12+XOFFSET, 	0 + (float)inx*height/12+height/20 );
		}

		/**
		 * mousePressed() control function to proof mouse position, called by mousePressed() in Main, 
		 * calls keyPressed() in Main
		 * @param x mouse x
		 * @param y mouse y
		 */
		public void mousePressed(float x, float y) {
			// Uses the same rectangle as draw(); the key action runs first, then the button shows
			// as pressed until mouseReleased().
			if (x > height+XOFFSET &&
					x < height+XOFFSET+ height/6.0f &&
					y > 0 +(float)inx*height/12 &&
					y < 0 + (float)inx*height/12+ height/12.0f ) {
				keyPressed(key);
				PRESSED=true;
			}
		}

		/**
		 * mouseReleased() control function, called by mouseReleased() in Main
		 */
		public void mouseReleased() {
			PRESSED=false;
		}
	}


	/**
	 * <P>Dump sends the saved files of the current mandala line by line.</P>
	 */
	public class Dump implements Runnable {
		/**
		 * Constructor for class Dump
		 * @param pap parent applet
		 */
		public  Dump(PApplet pap) {
		}

		/**
		 * Runs in an endless loop; while PERFORM and SELFTEST are both set,
		 * sends the frames, history, paramlist and mandala files of the
		 * current mandala and resets both flags.
		 */
		public void run() {
			// Polls every 10 ms with PApplet's delay().
			while (true) {
				// keep thread alive
				delay(10);
				// Sending needs both flags. perform() sets PERFORM, and its selftest() sets
				// SELFTEST. Both flags are reset afterwards, so
				// each request sends once.
				if (PERFORM && SELFTEST) {
					// send files
					dump.sendFile("frames"+param[7]+".txt");
					dump.sendFile("history"+param[7]+".txt");
					dump.sendFile("paramlist"+param[7]+".txt");
					dump.sendFile("mandala"+param[7]+".txt");

					// stop loop
					PERFORM=false;
					SELFTEST=false;
				}
			}
		}



		/**
		 * Clearing SELFTEST first and setting it again in selftest() leaves both flags true for
		 * the thread's next poll.
		 */
		public void perform() {
			PERFORM=true;
			SELFTEST=false;

			selftest();
		}

		/**
		 * sendLine sends one line; no transport is set up here.
		 * @param s line to send
		 */
		public void sendLine(String s) {

		}
		
		/**
		 * sendFile reads a file and sends it line by line, followed by its name
		 * @param name file name without PREFIX
		 */
		public void sendFile(String name) {
			// read File
			String[] s = loadStrings(PREFIX+name);

			// check success
			if (s != null) {
				// A missing file gives null from loadStrings and is skipped without output.
				println("name: "+name+" s.length="+s.length);

				// send lines
				for (int i=0; i<s.length; i++) {
					println(i+".: "+s[i]);
					sendLine(s[i]);
				}

				// send new File
				println("name: "+name);

				sendLine(name);

			}
		}

		public void selftest() {
			SELFTEST=true;
		}
	}
	
	/**
	 * Class EMO includes tools to analyse pitches.
	 */
	public class EMO {

		/**
		 * f0 is 13.75·2^(-9/12), about 8.1758 Hz, so m2f(69,12) gives 440 Hz and m2f(57,12) gives
		 * 220 Hz.
		 */
		double f0=13.75* Math.pow(2.0, -9.0/12.0);
		double log2 = Math.log(2);

		/**
		 * Constructor class EMO, F0 = 13,75 x 2^(-9/12)
		 */
		public EMO() {
			// print two sample conversions
			println("midi=57 => frequency=m2f(57,12)="+m2f(57,12));
			println("freq=440 => midi=f2m(440,12)="+f2m(440,12));
		}

		/**
		 * emo is the number of steps per octave: 12 gives semitones, 36 thirds of a semitone.
		 */
		public double m2f(int m, int emo) {
			return f0 * Math.pow(2.0, (double)m/emo);
		}

		/**
		 * Inverse of m2f, emo·log2(f/f0); f2m rounds it, so f2m(440,12) is 69.
		 */
		public double df2m(double f, int emo) {
			return emo * Math.log(f/f0)/log2;
		}

		public int f2m(double f, int emo) {
			return (int)Math.round(df2m(f,emo));
		}
		
		/**
		 * Each divisor i of B yields frequency i·percent/100, which is put into one of 384 bins of
		 * a third of a semitone; bins outside 0 to 383 (including very low frequencies, which give
		 * negative values) count as unusable.
		 */
		public int[] analyseBase(int B, int percent) {
			int[] m = new int[384];
			int unbrauchbar=0;
			for (int i=1; i<=B; i++) {
				if (B%i == 0) {
					double f=(double)i*percent*0.01f;
					int mm = f2m(f,36);
					if (mm>=0 && mm < m.length)
						m[mm]++;
					else
						unbrauchbar++;
				}
			}
			int[] stat=new int[3];
			// stat[k] counts the semitones u from 53 to 86 whose bin u*3+k-1 got at least one hit,
			// so each count is at most 34.
			for (int u=53; u<=86; u++) {
				// Bin u*3 is semitone u itself, u*3-1 and u*3+1 lie a third of a semitone below
				// and above.
				if (m[u*3-1] > 0)
					stat[0]++;
				if (m[u*3] > 0)
					stat[1]++;
				if (m[u*3+1] > 0)
					stat[2]++;
			}
			print("B="+B+" -1:"+stat[0]+" 0:"+stat[1]+" +1:"+stat[2]+" unbrauchbar:"+unbrauchbar+" sum="+(stat[0]+stat[1]+stat[2]));

			return stat;
		}

		/**
		 * Tries percent 1 to 600 and keeps the first one with the highest count of exact semitone
		 * hits; strict > keeps earlier percents on ties, and 0 is returned when no percent hits
		 * any semitone.
		 */
		public int bestPercent(int B) {
			int best=0;
			int p=0;
			int[] bst=new int[3];
			for (int i=1; i<=600; i++) {
				int[] stat = analyseBase(B, i);
				if (stat[1] > best) {
					best = stat[1];
					bst[0]=stat[0];
					bst[1]=stat[1];
					bst[2]=stat[2];
					p=i;
				}
			}
			print("B="+B+" percent:"+p+" -1:"+bst[0]+" 0:"+bst[1]+" +1:"+bst[2]+" sum="+(bst[0]+bst[1]+bst[2]));

			return p;
		}
	}


  /**
   * Fixed 18 by 18 grid with its param list, frames and history, written into slot 3 (size 18) by
   * initAll().
   */
  public class Example1 {
    int[][] m;
    int[] param;
    int[][] frames;
    int[][] history;
    public Example1() {
      m = new int[][]{
        {
          0, 0, 0, 0, 0, 0, 0, 0, 2, 6, 8, 5, 5, 0, 0, 0, 0, 0
        }
        , {
          0, 0, 0, 0, 0, 5, 2, 6, 3, 0, 0, 0, 2, 0, 0, 0, 0, 0
        }
        , {
          0, 0, 0, 0, 0, 2, 0, 0, 5, 0, 0, 0, 5, 3, 2, 7, 3, 9
        }
        , {
          0, 0, 0, 0, 0, 5, 0, 0, 2, 0, 0, 0, 3, 2, 7, 3, 9, 1
        }
        , {
          0, 0, 8, 1, 4, 3, 6, 2, 5, 5, 8, 6, 2, 4, 1, 9, 1, 4
        }
        , {
          0, 0, 5, 0, 0, 0, 2, 7, 0, 8, 6, 2, 4, 1, 9, 3, 4, 2
        }
        , {
          0, 0, 7, 0, 0, 0, 7, 5, 0, 6, 2, 4, 1, 9, 3, 7, 2, 3
        }
        , {
          0, 0, 2, 0, 0, 0, 5, 8, 0, 2, 4, 1, 9, 3, 7, 2, 3, 5
        }
        , {
          0, 0, 6, 3, 4, 1, 8, 6, 3, 7, 0, 0, 3, 7, 2, 6, 0, 0
        }
        , {
          0, 0, 0, 0, 0, 0, 6, 2, 7, 3, 0, 0, 7, 2, 6, 8, 0, 0
        }
        , {
          0, 0, 1, 9, 5, 6, 2, 7, 0, 9, 1, 4, 2, 6, 8, 5, 0, 0
        }
        , {
          0, 0, 9, 3, 0, 0, 7, 3, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0
        }
        , {
          0, 0, 3, 7, 0, 0, 3, 9, 1, 4, 2, 6, 8, 5, 5, 2, 3, 9
        }
        , {
          0, 0, 7, 2, 6, 5, 9, 1, 4, 2, 6, 8, 5, 5, 2, 6, 0, 1
        }
        , {
          0, 0, 2, 6, 5, 9, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 2
        }
        , {
          0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 3, 2, 5
        }
        , {
          0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        }
        , {
          0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        }
      };
      // Percent 550, 126 beats per minute, KOMBI row 14 with all four voices and view 1; the
      // stored slot number is replaced by 3 when slot 3 is loaded through its letter.
      param = new int[]{
        0
        , 18, 0, 0, 0, 1, 1, 2, 550, 126, 14, 0
      };
      // Frame {8,8,2} is the 2 by 2 ring at row 8, column 8; in ring order its cells read 3,7,3,7,
      // which repeats with period 2.
      frames = new int[][]{
        {
          8, 8, 2
        }
        , {
          7, 9, 4
        }
        , {
          6, 9, 5
        }
        , {
          5, 9, 6
        }
        , {
          4, 9, 7
        }
        , {
          4, 7, 9
        }
        , {
          3, 12, 5
        }
        , {
          3, 13, 4
        }
        , {
          2, 12, 6
        }
        , {
          2, 13, 5
        }
        , {
          0, 8, 5
        }
        , {
          4, 6, 10
        }
        , {
          10, 3, 4
        }
        , {
          10, 2, 5
        }
        , {
          1, 5, 4
        }
        , {
          4, 2, 5
        }
        , {
          12, 14, 4
        }
      };
      // The fourth value of each entry is a seconds() stamp.
      history = new int[][]{
        {
          8, 8, 3, 1750872214
        }
        , {
          9, 9, 3, 1750872214
        }
        , {
          8, 9, 7, 1750872217
        }
        , {
          9, 8, 7, 1750872218
        }
        , {
          10, 9, 9, 1750872222
        }
        , {
          7, 9, 2, 1750872226
        }
        , {
          7, 10, 4, 1750872229
        }
        , {
          7, 11, 1, 1750872232
        }
        , {
          7, 12, 9, 1750872238
        }
        , {
          8, 12, 3, 1750872242
        }
        , {
          9, 12, 7, 1750872244
        }
        , {
          10, 12, 2, 1750872248
        }
        , {
          10, 11, 2, 1750872250
        }
        , {
          10, 11, 4, 1750872254
        }
        , {
          10, 10, 1, 1750872257
        }
        , {
          10, 13, 6, 1750872423
        }
        , {
          6, 9, 6, 1750872437
        }
      };
    }
  }

////////////////// FRAMETOOLS  ////////////////////////////////////////////////////////////////////////////////
  // *** FRAMES and RHYTHM  ***
  public class FrameTools {
    /**
     * coord[nr] lists the cells of one ring in a fixed order: down the left column, along the
     * bottom row, up the right column, back along the top row, so coord[nr][0] is the top-left
     * corner.
     */
    int[][][] coord; // coordinates of all possible frames filled with notes

    // compute all possible frames(size>=2) in a field of size MSIZExMSIZE
    FrameTools(int MSIZE) {
      // find the right number of entries
      int count=0;
      // A first pass counts the rings so the array can be sized; for MSIZE 12 that is 1²+2²+…+11²
      // = 506 rings.
      for (int i=0; i<MSIZE; i++) for (int k=0; k<MSIZE; k++) for (int u=2; u<=MSIZE; u++) if (i+u<=MSIZE && k+u<=MSIZE) count++;
      coord = new int[count][][];
      count=0;
      for (int i=0; i<MSIZE; i++) for (int k=0; k<MSIZE; k++) for (int u=2; u<=MSIZE; u++) if (i+u<=MSIZE && k+u<=MSIZE) {
        // A ring of edge u has (u-1)*4 cells: 4 for u 2, 8 for u 3.
        int ccount = (u-1)*4;
        coord[count] = new int[ccount][2];
        int inx=0;
        int ii=i, kk=k;
        for (ii=i; ii<i+u-1; ii++) {
          coord[count][inx][0] = ii;
          coord[count][inx][1] = kk;
          inx++;
        }
        ii=i+u-1;
        kk=k;
        for (kk=k; kk<k+u-1; kk++) {
          coord[count][inx][0] = ii;
          coord[count][inx][1] = kk;
          inx++;
        }
        ii=i+u-1;
        kk=k+u-1;
        for (ii=i+u-1; ii>=i+1; ii--) {
          coord[count][inx][0] = ii;
          coord[count][inx][1] = kk;
          inx++;
        }
        ii=i;
        kk=k+u-1;
        for (kk=k+u-1; kk>=k+1; kk--) {
          coord[count][inx][0] = ii;
          coord[count][inx][1] = kk;
          inx++;
        }
        count++;
      }
    }

    // fill all cells belonging to frame nr (nr=index of coord) with value v
    public void fill(int nr, int[][] m, int v) {
      int[][] c = coord[nr];
      for (int i=0; i<c.length; i++) {
        m[c[i][0]][c[i][1]] = v;
      }
    }

    // check a given frame for rhythm: the values repeat with a period that divides the frame length
    public boolean isCorrectRhythmicFrame(   int[][] c, int[][] m) {
      // Tests every period from 2 to half the length that divides the length; 1,2,3,4,1,2,3,4
      // passes with period 4, 1,2,…,8 fails. A ring of one repeated digit also passes, with period
      // 2.
      for (int period=2; period<=c.length/2; period++) if (c.length%period==0) {
        boolean okay = true;
        for (int i=0; i<c.length; i++) {
          if (m[c[i][0]][c[i][1]] != m[c[(i+period)%c.length][0]][c[(i+period)%c.length][1]]) okay = false;
        }
        if (okay) return true;
      }
      return false;
    }

    public boolean frameIncludesZeros(int[][] c, int[][] m) {
      for (int i=0; i<c.length; i++) {
        if (m[c[i][0]][c[i][1]]==0) return true;
      }
      return false;
    }

    // *** NEW FRAMES FINISHED COMPLETELY ?  ***
    public boolean newFramesFinished(int ii, int kk, int value, int[][] m, ArrayList<int[]> frames) { // check all possible frames around ii,kk for rhythm and if frame currently has no zeros and append the frame-data in frames[]
      boolean NEWFRAMESFINISHED = false;
      for (int nr=0; nr<coord.length; nr++) {
        for (int i=0; i<coord[nr].length; i++) {
          if (ii==coord[nr][i][0] && kk==coord[nr][i][1]) { // check all frames around ii,kk
            int h = m[ii][kk]; // backup m[ii,kk]
            m[ii][kk] = value; // put temporarily value on m[ii,kk]
            boolean hasZeros = frameIncludesZeros(coord[nr], m);
            if (!hasZeros) { // if frame has no zeros, so it is completely filled
              boolean correct = isCorrectRhythmicFrame(coord[nr], m);
              if (correct) {
                NEWFRAMESFINISHED=true;
                frames.add(new int[]{coord[nr][0][0], coord[nr][0][1], 1+coord[nr].length/4});
              }
            }
            m[ii][kk]=h; // restore m[ii,kk]
          }
        }
      }
      return NEWFRAMESFINISHED;
    }
  }


////////////////// OTHER TOOLS  ////////////////////////////////////////////////////////////////////////////////

  // *** ABSOLUTE VALUE  ***
  public int iabs(int x) {
    if (x<0) return -x;
    else return x;
  }



  // *** GRADUS SUAVITATIS  ***
  public int gradusSuavitatis(int valA, int valB) { // interval complexity from the prime factors 2,3,5,7 of the reduced ratio valA:valB
    if (valA==1) return 0;
    if (valB==1) return 0;
    while (valA>=2 && valB>=2 && valA%2==0 && valB%2==0) {
      valA/=2;
      valB/=2;
    }
    while (valA>=3 && valB>=3 && valA%3==0 && valB%3==0) {
      valA/=3;
      valB/=3;
    }
    while (valA>=5 && valB>=5 && valA%5==0 && valB%5==0) {
      valA/=5;
      valB/=5;
    }
    while (valA>=7 && valB>=7 && valA%7==0 && valB%7==0) {
      valA/=7;
      valB/=7;
    }
    int p=0, q=0, r=0, s=0;                                        
    while (valA>=2 && valA%2==0) {
      p++;                                        
      valA/=2;
    }
    while (valA>=3 && valA%3==0) {
      q++;                                        
      valA/=3;
    }
    while (valA>=5 && valA%5==0) {
      r++;                                        
      valA/=5;
    }
    while (valA>=7 && valA%7==0) {
      s++;                                        
      valA/=7;
    }
    while (valB>=2 && valB%2==0) {
      p++;                                        
      valB/=2;
    }
    while (valB>=3 && valB%3==0) {
      q++;                                        
      valB/=3;
    }
    while (valB>=5 && valB%5==0) {
      r++;                                        
      valB/=5;
    }
    while (valB>=7 && valB%7==0) {
      s++;                                        
      valB/=7;
    }

    return  1*p+2*q+4*r+6*s;
  }

  // *** IS EMPTY ?  ***
  // check if all cells in mandala are zeros
  public boolean isEmpty(int[][] m) {
    // Used by the digit and symbol views to draw a red dot when the grid holds only zeros.
    for (int i=0; i<m.length; i++) for (int k=0; k<m[i].length; k++) if (m[i][k]!=0) return false;
    return true;
  }

  // *** TIMETICKER  ***
  public int seconds() { // time in seconds since 1.1.1970
    return 0xFFFFFFFF & (int)(System.currentTimeMillis()/1000);
  }

  // *** MIDI  ***
  public char value2hex(int x) { // 0..15 -> '0'..'F'
    if (x<10) return (char)('0'+x);
    else return (char)('A'+x-10);
  }

  /**
   * Values outside 0 to 255 give "00".
   */
  public String int2hex(int x) { // 0..255 -> "00".."FF"
    if (x<0 || x>255) return "00";
    else return ""+value2hex(x/16)+value2hex(x%16);
  }  

  /**
   * MIDI note-on status 0x90 plus channel, then note and velocity as hex pairs:
   * noteOn2txt(0,60,127) gives "903C7F".
   */
  public String noteOn2txt(int channel, int midi, int velocity) { // (0..15, 0..127, 127)
    return  ""+int2hex(0x90+channel)+int2hex(midi)+int2hex(velocity);
  }

  public String noteOff2txt(int channel, int midi, int velocity) { // (0..15, 0..127, 127)
    return  ""+int2hex(0x80+channel)+int2hex(midi)+int2hex(velocity);
  }

  /**
   * Control change 0x40, the MIDI sustain pedal controller, with the given value.
   */
  public String sustain2txt(int channel, int sustain) { // (0..15, 0..127) 
    return  ""+int2hex(0xB0+channel)+int2hex(0x40)+int2hex(sustain);
  }

////////////////// FILE-TOOLS  ////////////////////////////////////////////////////////////////////////////////
  
  // *** MANDALA-VALUES  ***
  public int[][] loadMandala(int nr) {
    return loadMandala("mandala"+nr+".txt");
  }

  public int[][] loadMandala(String name) { 
    String[] s = loadStrings(PREFIX+name);
    if (s==null) return null;
    if (s.length==0) return null;
    // The line count must equal the length of the first line; the other lines are not
    // length-checked.
    if (s.length!=s[0].length()) return null; // only quadratic mandalas allowed
    int[][] m = new int[s.length][s[0].length()];
    // Character minus 48 turns '0' to '9' into 0 to 9.
    for (int i=0; i<m.length; i++) for (int k=0; k<m[i].length; k++) m[i][k] = s[i].charAt(k)-48;
    return m;
  }

  public void saveMandala(int nr, int[][] m) {
    saveMandala("mandala"+nr+".txt", m);
  }

  public void saveMandalaALT(String name, int[][] m) {
    if (name==null ||m ==null || m.length==0 || m.length!=m[0].length) return;
    String[] s=new String[m.length];
    for (int i=0; i<s.length; i++) {
      s[i]="";
      for (int k=0; k<m[i].length; k++) s[i]+=(char)(48+m[i][k]%10);
    }
    saveStrings(PREFIX+name, s);
  }

  public void saveMandala(String name, int[][] m) {
    // An empty or non-square grid is not written; each cell is written as its value modulo 10 as
    // one character.
    if (name==null ||m ==null || m.length==0 || m.length!=m[0].length) return;
    String[] s=new String[m.length];
    for (int i=0; i<s.length; i++) {
      s[i]="";
      for (int k=0; k<m[i].length; k++) {
        s[i]+=(char)(48+m[i][k]%10);
      }
    }
    saveStrings(PREFIX+name, s);
  }

  // *** PARAMETERS  ***
  // parameter-list for the whole program 
  public int[] loadParamlist() {
    String[] s = loadStrings(PREFIX+"paramlist.txt");
    if (s==null) return null;
    if (s.length<=0) return null;
    int[] param = new int[s.length]; 
    // Each line is parsed as double and truncated, so "550.0" reads as 550.
    for (int i=0; i<s.length; i++) param[i]= (int)Double.parseDouble(s[i]);
    return param;
  }


  public int[] loadParamlist(String name) {
    String[] s = loadStrings(PREFIX+name);
    if (s==null) return null;
    if (s.length<=0) return null;
    int[] param = new int[s.length]; 
    for (int i=0; i<s.length; i++) param[i]= (int)Double.parseDouble(s[i]);
    return param;
  }

  public int[] loadParamlist(int nr) {
    return loadParamlist("paramlist"+nr+".txt");
  }

  public void saveParamlist(int[] param) {
    if (param==null || param.length<=0) return;
    String[] s = new String[param.length];
    for (int i=0; i<s.length; i++) s[i]=""+param[i];
    saveStrings(PREFIX+"paramlist.txt", s);
  }


  public void saveParamlist(String name, int[] param) {
    if (param==null || param.length<=0) return;
    String[] s = new String[param.length];
    for (int i=0; i<s.length; i++) s[i]=""+param[i];
    saveStrings(PREFIX+name, s);
  }

  public void saveParamlist(int nr, int[] param) {
    saveParamlist("paramlist"+nr+".txt", param);
  }

  public int s2i(String x) { // accept float and int in String
    return (int)Double.parseDouble(x);
  }

  // *** HISTORY and FRAMES  ***

  public ArrayList<int[]> loadFrames(int nr) {
    ArrayList<int[]> f= new ArrayList<int[]>();
    String[] sf=loadStrings(PREFIX+"frames"+nr+".txt");
    // Three lines per frame; fewer than three lines give an empty list, and a trailing incomplete
    // group is dropped, so seven lines give two frames.
    if (sf==null || sf.length<3) return new ArrayList<int[]>();
    int anz=(sf.length/3)*3;
    for (int i=0; i<anz; i+=3) {
      f.add(new int[]{s2i(sf[i+0]), s2i(sf[i+1]), s2i(sf[i+2])});
    }
    return f;
  }

  public ArrayList<int[]> loadHistory(int nr) {
    ArrayList<int[]> h= new ArrayList<int[]>();
    String[] sh=loadStrings(PREFIX+"history"+nr+".txt");
    // Four lines per entry, with the same handling of short files and incomplete groups.
    if (sh==null || sh.length<4) return new ArrayList<int[]>();
    int anz=(sh.length/4)*4;
    for (int i=0; i<anz; i+=4) {
      h.add(new int[]{s2i(sh[i+0]), s2i(sh[i+1]), s2i(sh[i+2]), s2i(sh[i+3])});
    }
    return h;
  }

  // saveFrames stores each frame as three lines: row, column, size
  public void saveFrames(int nr, ArrayList<int[]> f) {
    String[] sf=new String[f.size()*3];
    for
      (int i=0; i<f.size(); i++) {
      int[] v= f.get(i);
      sf[i*3+0]=""+v[0];
      sf[i*3+1]=""+v[1];
      sf[i*3+2]=""+v[2];
    }
    saveStrings(PREFIX+"frames"+nr+".txt", sf);
  }

  public void saveHistory(int nr, ArrayList<int[]> h) {
    String[] sh=new String[h.size()*4];
    for
      (int i=0; i<h.size(); i++) {
      int[] v= h.get(i);
      sh[i*4+0]=""+v[0];
      sh[i*4+1]=""+v[1];
      sh[i*4+2]=""+v[2];
      sh[i*4+3]=""+v[3];
    }
    saveStrings(PREFIX+"history"+nr+".txt", sh);
  }

  // *** ALL DATA  ***
  public void initAll() {
    // Default list: size 12, slot 0, view 1, percent 100, 60 beats per minute and KOMBI row 4 with
    // voices 1 and 2; size and slot are overwritten per slot below.
    int[] paraminit = new int[]{
      0
      , 12, 0, 0, 0, 1, 0, 0, 100, 60, 4, 0
    };
    for (int nr=msize.length-1; nr>=0; nr--) {
      // Slot 3 gets Example1; every other slot gets an empty grid of its size and empty history
      // and frames files.
      if (nr==3) { 
        Example1 ex1= new Example1();
        saveParamlist(nr, ex1.param); 
        saveMandala(nr, ex1.m);  

        ArrayList<int[]> h = new ArrayList<int[]>();
        for (int i=0; i<ex1.history.length; i++) h.add(ex1.history[i]);
        saveHistory(nr, h);
        ArrayList<int[]> q = new ArrayList<int[]>();
        for (int i=0; i<ex1.frames.length; i++) q.add(ex1.frames[i]);
        saveFrames(nr, q);
      } else {
        paraminit[1] = msize[nr]; // set right msize
        paraminit[7]=nr;
        saveParamlist(nr, paraminit);
        saveMandala(nr, new int[msize[nr]][msize[nr]]);
        saveStrings(PREFIX+"history"+nr+".txt", new String[]{});
        saveStrings(PREFIX+"frames"+nr+".txt", new String[]{});
      }
    }
  }


	/**
	 * Keeps its own copy of the grid in m for drawing and frame tests, beside the outer mandala
	 * array that the entry logic also writes.
	 */
	public class Mandala {
		
	
		/**
		 * symbol and TEXTSIZE here are this class's own fields, which hide the outer ones of the
		 * same name.
		 */
		public Mandala(int[][] m) {
			symbol = new Symbol();
			TEXTSIZE = 4;
			// copy
			this.m = new int[m.length][m[0].length];
			for (int i = 0; i < m.length; i++) {
				for (int k = 0; k < m[i].length; k++) {
					this.m[i][k] = m[i][k];
				}
			}
		}
		
		//Change Methode
		
		// Prüft, ob (iny, inx) auf einer der vier Kanten eines existierenden Frames liegt
		public boolean changesExistingFrame(int iny, int inx, int INX, ArrayList<int[]> frames) {
			
		// Each pair of nested loops walks one edge of a frame (the inner loops run once); the
		// result is true as soon as the cell lies on any frame's border. For frame {2,3,3}, (3,3)
		// is on it and (3,4), its centre, is not.
		for(int index = 0; index <frames.size(); index ++) {
			int[] oarr = frames.get(index);
			int oarrI = oarr[0], oarrK = oarr[1], oarrU = oarr[2];
			for(int ii = oarrI; ii<(oarrI + oarrU)-1; ii++) {
				for(int kk = oarrK; kk<(oarrK)+1;kk++){
					// verschiedene wege mit den jeweiligen Grenzen
					if(iny == ii && inx== kk) {return true;}
				}
			}
			for(int ii = oarrI + oarrU -1; ii<(oarrI + oarrU); ii++) {
				for(int kk = oarrK; kk<(oarrK + oarrU)-1;kk++){
					// verschiedene wege mit den jeweiligen Grenzen
					if(iny == ii && inx== kk) {
						return true;}
				}
			}
			
			for(int ii = oarrI + oarrU -1; ii>=(oarrI )+1; ii--) {
				for(int kk = oarrK + oarrU -1; kk>(oarrK + oarrU)-2;kk--){
					// verschiedene wege mit den jeweiligen Grenzen
					if(iny == ii && inx== kk) {return true;}
				}
			}
			
			for(int ii = oarrI ; ii<(oarrI )+1; ii++) {
				for(int kk = oarrK + oarrU -1; kk>=(oarrK)+1;kk--){
					// verschiedene wege mit den jeweiligen Grenzen
					if(iny == ii && inx== kk) {return true;}
				}
			}
		}
			
			return false;
	
		}
		
		/**
		 * True when any cell on the border of the ring at (i,k) with edge step already holds INX.
		 */
		private boolean colorExistsInFrame(int INX, int i, int k, int step) {
			// wir fragen ob die Farbe in einem Frame ist
			// jede kante wird gesucht um festzustellen ob die Farbe im frame ist
			for (int z= i; z<(i+step)-1; z++) {
				if(m[z][k]==INX) {return true;}
			}
			for (int y= k; y<(k+step)-1; y++) {
				if(m[i+step-1][y]==INX) {return true;}
			}
			for (int z= i+step-1; z>=i+1; z--) {
				if(m[z][k+step-1]==INX) {return true;}
			}
			for (int y= k+step-1; y>=k+1; y--) {
				if(m[i][y]==INX) {return true;}
			}
			return false;
		}
		
		
		
		/**
		 * True when some frame whose border holds the cell already uses INX on its border;
		 * mousePressed() then refuses the change.
		 */
		public boolean involvedFramesUseColor(int iny, int inx, int INX, ArrayList<int[]> f) {
			for (int index= 0; index < f.size(); index++) {
				int[] arr = f.get(index);
				int i = arr[0];
				int k = arr[1];
				int step = arr[2];
				for (int x= i; x<(i+step)-1; x++) {
					if(iny==x && inx==k && colorExistsInFrame(INX, i, k, step)) {return true;}
				}
				for (int y= k; y<(k+step)-1; y++) {
					if(iny==i+step-1 && inx==y && colorExistsInFrame(INX, i, k, step)) {return true;}
				}
				for (int x= i+step-1; x>=i+1; x--) {
					if(iny==x && inx==k+step-1 && colorExistsInFrame(INX, i, k, step)) {return true;}
				}
				for (int y= k+step-1; y>=k+1; y--) {
					if(iny==i && inx==y && colorExistsInFrame(INX, i, k, step)) {return true;}
				}
				
			}
			return false;
		}
		
	// Hier Unterschidenen wir für changeColor 4 verschiedene Fällen (die vier Kanten des Frames)
		
		private void changeColor(int INX, int INY, int i, int k, int step, ArrayList<int[]> history) {
			println("++ changeColor INX=="+INX+" INY=="+INY);
			for (int x= i; x<(i+step)-1; x++) {
				int y = k;
				if(m[x][y]==INY) { m[x][y]=INX; mandala[x][y]=INX; println("-- #CANGE"); 
					for (int b= 0; b < history.size(); b++) {
						if (history.get(b)[0]==x && history.get(b)[1]==y) {
							int[] arr3= history.get(b);
							arr3[2]= INX;
						}
					}
				}
			}
			for (int y= k; y<(k+step)-1; y++) {
				int x = i+step-1;
				if(m[x][y]==INY) { m[x][y]=INX; mandala[x][y]=INX; println("-- #CANGE"); 
					for (int b= 0; b < history.size(); b++) {
						if (history.get(b)[0]==x && history.get(b)[1]==y) {
							int[] arr3= history.get(b);
							arr3[2]= INX;
						}
					}
				}
			}
			for (int x= i+step-1; x>=i+1; x--) {
				int y = k+step-1;
				if(m[x][y]==INY) { m[x][y]=INX; mandala[x][y]=INX; println("-- #CANGE"); 
					for (int b= 0; b < history.size(); b++) {
						if (history.get(b)[0]==x && history.get(b)[1]==y) {
							int[] arr3= history.get(b);
							arr3[2]= INX;
						}
					}
				}
			}
			for (int y= k+step-1; y>=k+1; y--) {
				int x = i;
				if(m[x][y]==INY) { m[x][y]=INX; mandala[x][y]=INX; println("-- #CANGE"); 
					for (int b= 0; b < history.size(); b++) {
						if (history.get(b)[0]==x && history.get(b)[1]==y) {
							int[] arr3= history.get(b);
							arr3[2]= INX;
						}
					}
				}
			}
		}
		
		/**
		 * Each border cell is matched by exactly one edge loop, so a frame is recoloured at most
		 * once per call; frames sharing the cell are all recoloured, each with the same old value
		 * INY.
		 */
		public void changeColor(int iny, int inx, int INX, int INY, ArrayList<int[]> frames, ArrayList<int[]> history) {
			for (int index= 0; index < frames.size(); index++) {
				int[] arr = frames.get(index);
				int i = arr[0];
				int k = arr[1];
				int step = arr[2];
				for (int x= i; x<(i+step)-1; x++) {
					if(iny==x && inx==k) {changeColor(INX, INY, i, k, step, history);}
				}
				for (int y= k; y<(k+step)-1; y++) {
					if(iny==i+step-1 && inx==y) {changeColor(INX, INY, i, k, step, history);}
				}
				for (int x= i+step-1; x>=i+1; x--) {
					if(iny==x && inx==k+step-1) {changeColor(INX, INY, i, k, step, history);}
				}
				for (int y= k+step-1; y>=k+1; y--) {
					if(iny==i && inx==y) {changeColor(INX, INY, i, k, step, history);}
				}
				
			}
		}
			
		
		
		
		public boolean isTrivial(int iny, int inx, int Hue) {
			// Compares with the outer mandala array; entering the digit a cell already holds is
			// ignored by the caller.
			if (mandala[iny][inx]==Hue) {return true;}
			else {return false;
			}
		}
		
		public void clear() {
			// Zeros only this copy; the outer mandala array is cleared by the caller.
			for(int i=0;i<m.length;i++) for(int k=0;k<m[i].length;k++) m[i][k]=0;
			if (UPDATE) update();
		}
		public void set(int i, int k, int v) {
			m[i][k] = v;
			if (UPDATE) update();
		}
		public void set(int[][] m) {
			// copy
			if (m.length!=this.m.length || m[0].length!=this.m[0].length) {
				// A new array is made only when the size differs; otherwise values are copied into
				// the existing one, so this copy never shares storage with the argument.
				this.m = new int[m.length][m[0].length];
			}
			for (int i = 0; i < m.length; i++) {
				for (int k = 0; k < m[i].length; k++) {
					this.m[i][k] = m[i][k];
				}
			}
			if (UPDATE) update();
		}
		public int[][] get() { return m; }
		
		int[][] m; // hue
		
		
		Symbol symbol;
		
		float TEXTSIZE = 4;
		
		// 1 numbers
		
		public void drawNumbers() {
			// get TEXTSIZE
			TEXTSIZE = 4;
			// Cells fill a square of side height at the left edge, d pixels each.
			float d = (float)height/(float)m.length;
			textSize(TEXTSIZE);
			// Grows the text in 0.25 steps while "#" is narrower than 0.8 of a cell, then shrinks
			// it until it is no wider; with height 1080 and 12 rows the target width is 72 pixels.
			while (textWidth("#")<0.8f*d) {
				TEXTSIZE += 0.25f;
				textSize(TEXTSIZE);
			}
			while (textWidth("#")>0.8f*d) {
				TEXTSIZE -= 0.25f;
				textSize(TEXTSIZE);
			}
			
			fill(255);
			noStroke();
			textSize(TEXTSIZE);
			for (int i=0;i<m.length;i++) {
				for (int k=0;k<m[i].length;k++) {
					int v = m[i][k];
					fill(COL[v][0],COL[v][1],COL[v][2]);
					text(""+v, k*d+d*0.5f, i*d+d*0.92f);
				}
			}
			if (isEmpty(m)) {noStroke();fill(255, 0, 0);ellipse(height/2,height/2,d*0.12f,d*0.12f);}
		}
		
		// 2 symbols
		
		public void drawSymbols() {
			float d = (float)height/(float)m.length;
			fill(255);
			noStroke();
			textSize(TEXTSIZE);
			for (int i=0;i<m.length;i++) {
				for (int k=0;k<m[i].length;k++) {
					symbol.draw(m[i][k], k*d+d*0.5f, i*d+d*0.5f, d, 0, COL[m[i][k]]);
				}
			}
			if (isEmpty(m)) {noStroke();fill(255, 0, 0);ellipse(height/2,height/2,d*0.12f,d*0.12f);}
		}
		
		// 3.1 symbols angles 1
		
		public void drawSymbols1() {
			// Each quadrant is a square of side height/(2√2), so the four together form a square
			// of side height/√2 centred in the view.
			float d = (float)height/(2*sqrt(2)*m.length);
			float xx = width/2 - (float)height/(2*sqrt(2));
			float yy = height/2 - (float)height/(2*sqrt(2));
			
			fill(255);
			noStroke();
			textSize(TEXTSIZE);
			for (int i=0;i<m.length;i++) {
				for (int k=0;k<m[i].length;k++) {
					// Zero cells are skipped so the background shows through.
					if (m[i][k]>0) symbol.draw2(m[i][k], xx+k*d+d*0.5f, yy+i*d+d*0.5f, d, 0, COL[m[i][k]]);
				}
			}
		}
		
		// 3.2 symbols angles 2
		
		public void drawSymbols2() {
			float d = (float)height/(2*sqrt(2)*m.length);
			float xx = width/2;
			float yy = height/2 - (float)height/(2*sqrt(2));
			
			fill(255);
			noStroke();
			textSize(TEXTSIZE);
			for (int i=0;i<m.length;i++) {
				for (int k=0;k<m[i].length;k++) {
					// Columns are read right to left, mirroring the top-left quadrant across the
					// vertical centre line.
					if (m[i][m[i].length-1-k]>0) symbol.draw2(m[i][m[i].length-1-k], xx+k*d+d*0.5f, yy+i*d+d*0.5f, d, 0, COL[m[i][m[i].length-1-k]]);
				}
			}
		}
		
		// 3.3 symbols angles 3
		
		public void drawSymbols3() {
			float d = (float)height/(2*sqrt(2)*m.length);
			float xx = width/2 - (float)height/(2*sqrt(2));
			float yy = height/2;
			
			fill(255);
			noStroke();
			textSize(TEXTSIZE);
			for (int i=0;i<m.length;i++) {
				for (int k=0;k<m[i].length;k++) {
					// Rows are read bottom to top, mirroring across the horizontal centre line.
					if (m[m.length-1-i][k]>0) symbol.draw2(m[m.length-1-i][k], xx+k*d+d*0.5f, yy+i*d+d*0.5f, d, 0, COL[m[m.length-1-i][k]]);
				}
			}
		}
		
		// 3.4 symbols angles 4
		
		public void drawSymbols4() {
			float d = (float)height/(2*sqrt(2)*m.length);
			float xx = width/2;
			float yy = height/2;
			
			fill(255);
			noStroke();
			textSize(TEXTSIZE);
			for (int i=0;i<m.length;i++) {
				for (int k=0;k<m[i].length;k++) {
					// Both rows and columns are reversed, mirroring through the centre.
					if (m[m.length-1-i][m[i].length-1-k]>0) symbol.draw2(m[m.length-1-i][m[i].length-1-k], xx+k*d+d*0.5f, yy+i*d+d*0.5f,
																				d, 0, COL[m[m.length-1-i][m[i].length-1-k]]);
				}
			}
		}
		
		// 4 view all
		
		public void drawMandalaView() {
			// background
			fill(0,0,55);
			noStroke();
			rect(0,0,width,height);
			
			// circle
			fill(115);
			ellipse(width/2,height/2,height,height);
			
			// arcs
			float DREHUNG = PI;
			fill(0);
			arc(width/2,height/2,height,height, 3.926991f+DREHUNG, 5.4977875f+DREHUNG);
			fill(85,0,0);
			arc(width/2,height/2,height,height, 5.4977875f+DREHUNG, 7.0685835f+DREHUNG);
			fill(85,85,0);
			arc(width/2,height/2,height,height, 0.7853981f+DREHUNG, 2.3561945f+DREHUNG);
			
			// square
			fill(10,30,10,130);
			rect(width/2-(float)height/(2.0f*sqrt(2f)),height/2-(float)height/(2.0f*sqrt(2f)),(float)height/sqrt(2f),(float)height/sqrt(2f));
			
			// symbols
			drawSymbols1();
			drawSymbols2();
			drawSymbols3();
			drawSymbols4();
			
		}

	}





    /**
     * Numbers the orderings of `stellen` places; set() decodes a number into reihenfolge and
     * getNumber() encodes an ordering back.
     */
    public class Permutation {

        int[] reihenfolge;
        boolean[] belegt;
        long pnr = 0;

        public void init(int stellen) {
            reihenfolge = new int[stellen];
            belegt = new boolean[stellen];
            pnr = 0;
        }

        public Permutation(int stellen) {
            init(stellen);
        }

        // decodes the permutation number into the order stored in reihenfolge
        public void set(long pnr) {
            // Mixed-radix decoding: the i-th choice is p mod (n-i) and picks that many-th unused
            // place. For n 3 and number 3: 3 mod 3 = 0 picks 0, then 1 mod 2 = 1 picks 2, then 1
            // remains, giving {0,2,1}.
            this.pnr = pnr;
            long p = pnr;

            for (int i = 0; i < belegt.length; i++) {
                belegt[i] = false;
            }

            for (int i = 0; i < reihenfolge.length; i++) {

                int n = (int) (p % (reihenfolge.length - i));
                int count = 0;

                boolean gefunden = false;
                for (int k = 0; k < belegt.length; k++) {
                    if (belegt[k] == false) {
                        if (count == n) {
                            belegt[k] = true;
                            reihenfolge[i] = k;
                            gefunden = true;
                            break;
                        }
                        count++;
                    }
                    if (gefunden) break;
                }
                p /= (reihenfolge.length - i);
            }
        }

        int rr[];
        boolean bb[];

        /**
         * Counts, for each position, the unused places before the matching one and weights them by
         * n, n·(n-1), …; for {0,2,1} this gives 0 + 1·3 + 0 = 3.
         */
        public long getNumber(int[] r) {
            maxAnzahl();
            if (rr == null || bb == null || r.length != rr.length) {
                rr = new int[r.length];
                bb = new boolean[r.length];
            }
            for (int i = 0; i < bb.length; i++) {
                bb[i] = false;
            }
            long n = 0, w = 1;
            for (int i = 0; i < r.length; i++) {
                int u = r[i];

                int v = 0;

                boolean gef = false;
                for (int k = 0; k < bb.length; k++) {
                    if (!bb[k]) {
                        if (r[k] == r[u]) {
                            bb[k] = true;
                            gef = true;
                            break;
                        }
                        v++;
                    }
                    if (gef) break;
                }

                n += v * w;
                w *= (r.length - i);
            }
            return n;
        }

        /**
         * Returns n!; a long holds it only up to 20 places.
         */
        public long maxAnzahl() {
            long n = 1;
            for (int i = 0; i < reihenfolge.length; i++) {
                n *= i + 1;
            }
            return n;
        }

        /**
         * Prints each number's ordering next to the number getNumber() computes from it, so the
         * two directions can be compared.
         */
        public void showAll() {
            long n = maxAnzahl();
            long nn = 0;
            println("Stellen: " + reihenfolge.length);
            println("Anzahl Permutationen: " + n);
            while (nn < n) {
                set(nn);
                print(nn + ".: ");
                for (int i = 0; i < reihenfolge.length; i++) {
                    print(reihenfolge[i] + " ");
                }

                long nnn = getNumber(reihenfolge);
                print("n aus r errechnet: " + nnn);
                nn++;
                println();
            }
        }
    }



    /**
     * Runs on its own thread from construction: one score column per tick, played on Seq and
     * optionally sent over UDP.
     */
    public class Player implements Runnable {


        int lastmidi[];
        int lastsustain[];
        int lastvel[];

        int GRADUS[];
        int FREQ[];
        /**
         * Ring of the last ten sustain values over all voices; SUSTAIN is their mean.
         */
        int sustain[] = new int[10];
        int sustinx = 0;
        int SUSTAIN = 0;

        /**
         * Per-column sustain and per-voice velocity, kept for the file export after 'r'.
         */
        int sustscore[] = null;
        int velscore[][] = null;


        Score score;

        public Player(Score score) {
            this.score = score;
            // score is assigned before the thread starts, so run() never sees it unset.
            new Thread(this).start();
        }

        boolean SAVESCORE = false;

        public void saveScore() {
            SAVESCORE = true;
        }

        /**
         * T marks the start of the current tick, TTT the moment the last tick's work ended;
         * drawScore() uses TTT for smooth scrolling.
         */
        long T = System.currentTimeMillis(), TTT = T;
        int tic = 0;

        /**
         * Milliseconds per tick, 60000/BPM: 60 gives 1000 ms, 126 about 476 ms.
         */
        long DT = 500;

        /**
         * SOURCES[v] is the score row played by voice v.
         */
        int SOURCES[] = new int[MAX_STIMMEN];

        /**
         * Each entry is {ms since start, column, row, 1, note, velocity, sustain}.
         */
        ArrayList<int[]> REC = new ArrayList<int[]>();
        long TRECSTART = System.currentTimeMillis();// start recording from this time
        boolean isRecording = false;
        boolean READY_FOR_RECORDING = false;
        boolean MIDIUDPAKTIV = true;

        public void startRecording() {
            println("START RECORDING");

            REC.clear();
            TRECSTART = System.currentTimeMillis();
            isRecording = true;
        }


        public void stopRecording() {
            isRecording = false;

            println("END RECORDING");

            // Live note messages pause while the recording is sent, so the two streams do not mix.
            MIDIUDPAKTIV = false;
            delay(200);
            println("START SENDING SCORE");
            if (udp != null && HOTSPOTM == 1)
                udp.send("111111111111111111111111111", IPADDRESS, PORT);
            ArrayList<String> RECREC = new ArrayList<String>();

            for (int i = 0; i < REC.size(); i++) {
                int arr[] = REC.get(i);
                String s = "";
                // zero-padded fields: time (6), tic (6), then 3 digits each
                int ttt = arr[0];
                // Time and column get six digits, the other values three: {1234,7,2,1,60,45,80}
                // becomes "001234000007002001060045080". Values beyond those widths take more
                // digits.
                if (ttt < 100000) s += "0";
                if (ttt < 10000) s += "0";
                if (ttt < 1000) s += "0";
                if (ttt < 100) s += "0";
                if (ttt < 10) s += "0";
                s += ttt;

                int ccc = arr[1];
                if (ccc < 100000) s += "0";
                if (ccc < 10000) s += "0";
                if (ccc < 1000) s += "0";
                if (ccc < 100) s += "0";
                if (ccc < 10) s += "0";
                s += ccc;


                for (int k = 2; k < arr.length; k++) {
                    if (arr[k] < 100) s += "0";
                    if (arr[k] < 10) s += "0";
                    s += arr[k];
                }
                if (udp != null && HOTSPOTM == 1)
                    udp.send(s, IPADDRESS, PORT);


                RECREC.add(s);

                println("SENDE:" + s);
            }
            if (udp != null && HOTSPOTM == 1)
                udp.send("999999999999999999999999999", IPADDRESS, PORT);

            delay(200);
            MIDIUDPAKTIV = true;
            isRecording = false;

            println("END SENDING SCORE    COMMANDS SENDED: " + REC.size());

            auswerten(RECREC);

        }

        public void auswerten(ArrayList<String> REC) {
            String arr[] = new String[REC.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = REC.get(i);
            }
            // Writes without PREFIX: "arr.txt" each time and a copy with the current milliseconds
            // in its name.
            saveStrings("arr.txt", arr);
            saveStrings("arr" + System.currentTimeMillis() + ".txt", arr);

        }

        public void run() {

            T = System.currentTimeMillis();
            tic = 0;

            while (true) {

                // Read each tick, but param[9] changes only through update() or a slot load, so a
                // BPM slider move takes effect after one of these.
                int BPM = param[9];

                // Rebuilt every tick from the KOMBI row, so changing voices with 'q' takes effect
                // on the next tick; VOICES counts the nonzero entries.
                int VOICES = 0;
                if (KOMBI[param[10]][0] > 0) {
                    SOURCES[VOICES] = 0;
                    VOICES++;
                }
                if (KOMBI[param[10]][1] > 0) {
                    SOURCES[VOICES] = 1;
                    VOICES++;
                }
                if (KOMBI[param[10]][2] > 0) {
                    SOURCES[VOICES] = 2;
                    VOICES++;
                }
                if (KOMBI[param[10]][3] > 0) {
                    SOURCES[VOICES] = 3;
                    VOICES++;
                }

                DT = 60000L / BPM;


                // Per-voice arrays are renewed, losing their contents, only when the voice count
                // changes.
                if (lastmidi == null || lastmidi.length != VOICES) {
                    lastmidi = new int[VOICES];
                    lastvel = new int[VOICES];
                    lastsustain = new int[VOICES];
                }

                if (GRADUS == null || GRADUS.length != VOICES) {
                    GRADUS = new int[VOICES];
                }

                if (FREQ == null || FREQ.length != VOICES) {
                    FREQ = new int[VOICES];
                }

                // Everything below sits in a try that ignores all exceptions, so a score not built
                // yet just gives a silent tick while tic still advances.
                try {

                    int m[][] = score.midiscore;
                    int fm[][] = score.freqscore;

                    if (sustscore == null || sustscore.length != m[0].length) {
                        sustscore = new int[m[0].length];
                    }

                    if (velscore == null || velscore.length != VOICES || velscore[0].length != m[0].length) {
                        velscore = new int[VOICES][m[0].length];
                    }


                    // Wraps the tick counter to the current score length, which may change between
                    // ticks.
                    int t = tic % m[0].length;

                    for (int v = 0; v < VOICES; v++) {

                        int vv = SOURCES[v];
                        println("v=" + v + " vv=" + vv);

                        int MIDIMIDI = m[vv][t];
                        // Notes outside the row's range count as rests, the same rule drawScore()
                        // applies.
                        if (MIDIMIDI < midimin[vv] || MIDIMIDI > midimax[vv]) MIDIMIDI = 0;

                        if (v < m.length && MIDIMIDI > 0) {
                            // Spreads the voices over the stereo field: with two voices, voice 0
                            // gets left 0.7 and right 1.0, voice 1 left 1.0 and right 0.7.
                            float LPAN = 0.4f + 0.6f * (v + 1) / VOICES;
                            float RPAN = 0.4f + 0.6f * (VOICES - v) / VOICES;

                            FREQ[v] = fm[vv][t];

                            // Sums the interval complexity against every other voice; entries of
                            // voices not yet handled this tick, or resting, still hold their
                            // earlier values.
                            GRADUS[v] = 0;
                            for (int w = 0; w < GRADUS.length; w++) { // alle
                                if (w != v) GRADUS[v] += gradusSuavitatis(FREQ[v], FREQ[w]);
                            }

                            // Rougher intervals give louder notes: GRADUS 5 gives VEL 0.7, and
                            // with VELMAX 40 and pan 0.7 a gain of 0.7·10·0.7·40/127, about 1.54.
                            float VEL = 0.3f + GRADUS[v] * 0.08f;

                            // The instrument is picked by voice position v, not by score row vv.
                            if (!MIDI && !MUTE) seq.play(v, m[vv][t], VEL * 10 * LPAN * VELMAX / 127, VEL * 10 * RPAN * VELMAX / 127);

                            lastmidi[v] = m[vv][t];


                            // Starts at 127 and subtracts up to the first four GRADUS values,
                            // never below 0; since the ring starts with zeros, the first note's
                            // 127 averages to 12.
                            int SUST = 127;
                            if (GRADUS.length >= 1) SUST -= GRADUS[0];
                            if (GRADUS.length >= 2) SUST -= GRADUS[1];
                            if (GRADUS.length >= 3) SUST -= GRADUS[2];
                            if (GRADUS.length >= 4) SUST -= GRADUS[3];
                            if (SUST < 0) SUST = 0;
                            sustain[sustinx] = SUST;
                            sustinx++;
                            sustinx %= sustain.length;
                            int sum = 0;
                            for (int q = 0; q < sustain.length; q++) {
                                sum += sustain[q];
                            }
                            SUSTAIN = sum / sustain.length;// MEAN

                            sustscore[tic % sustscore.length] = SUSTAIN;


                            // VEL 0.7 gives 70, halved to 35; values are capped at 127 before
                            // halving and raised to 20 unless muted.
                            int vel = (int) (VEL * 100);
                            if (vel > 127) vel = 127;

                            vel /= 2;
                            if (vel < 20 && !MUTE) vel = 20;

                            // sustscore has the score length, so this index is the current column
                            // t.
                            velscore[v][tic % sustscore.length] = vel;

                            lastvel[v] = vel;

                            if (udp != null && HOTSPOTM == 1 && MIDIUDPAKTIV) {
                                // message: source voice, then note, velocity and sustain as 3 digits each
                                String nachricht = "";

                                // Row digit, then note, velocity and sustain as three digits each:
                                // row 1, note 60, velocity 35, sustain 100 give "1060035100".
                                nachricht += vv;
                                if (m[vv][t] < 100) nachricht += "0";
                                if (m[vv][t] < 10) nachricht += "0";
                                nachricht += m[vv][t];

                                if (vel < 100) nachricht += "0";
                                if (vel < 10) nachricht += "0";
                                nachricht += vel;

                                if (SUSTAIN < 100) nachricht += "0";
                                if (SUSTAIN < 10) nachricht += "0";
                                nachricht += SUSTAIN;

                                udp.send(nachricht, IPADDRESS, PORT);

                                if (isRecording) {
                                    int ttt = (int) (System.currentTimeMillis() - TRECSTART);
                                    REC.add(new int[]{ttt, t, vv, 1, m[vv][t], vel, SUSTAIN});
                                }


                                println("UDP send:" + nachricht);
                            }


                            if (MIDI) {
                                if (lastsustain[v] != SUSTAIN) {
                                    lastsustain[v] = SUSTAIN;
                                }
                            }


                            if (MAINTENANCE)
                                println("play v:" + v + " m:" + m[vv][t] + " vel:" + vel + " g:" + GRADUS[v] + " tic:" + (tic % m[0].length) + "/" + m[0].length + " sust:" + SUSTAIN);

                        }
                    }


                    // Writes voiceN.txt for each active row with four lines per nonzero column:
                    // column, note, velocity, sustain. Notes are taken without the range filter.
                    // SAVESCORE stays true once set, so the files are written again on every later
                    // tick.
                    if (SAVESCORE && m != null) {

                        for (int w = 0; w < VOICES; w++) {

                            int count = 0;
                            int ww = SOURCES[w];

                            for (int p = 0; p < m[ww].length; p++) {
                                if (m[ww][p] > 0) count++;
                            }
                            String s[] = new String[count * 4];
                            count = 0;

                            for (int p = 0; p < m[ww].length; p++) {
                                if (m[ww][p] > 0) {
                                    s[count * 4 + 0] = "" + p;
                                    s[count * 4 + 1] = "" + m[ww][p];
                                    s[count * 4 + 2] = "" + velscore[w][p];
                                    s[count * 4 + 3] = "" + sustscore[p];
                                    count++;
                                }
                            }
                            saveStrings("voice" + ww + ".txt", s);

                        }
                    }

                } // TRY
                catch (Exception e) {
                }

                // Taken before the wait, so the scroll offset in drawScore() counts from the end
                // of this tick's work.
                TTT = System.currentTimeMillis();

                tic++;

                // Sleeps until T+DT, so the tick's own work counts toward the tick length.
                if (System.currentTimeMillis() < T + DT) delay((int) (T + DT - System.currentTimeMillis()));

                T = System.currentTimeMillis();

            }
        }// RUN

        public void drawScore(boolean LINIE, int DECKUNG) {

            fill(0);
            noStroke();
            // One row per MIDI note: note n is drawn at height - d·n.
            float d = height / 128f;

            if (LINIE) {
                fill(127);
                rect(height * 0.5f - d * 0.5f - d, 0, d, height);
            }


            try {
                int m[][] = score.midiscore;

                float mx = height * 0.5f;
                int t = tic % m[0].length;

                // The current column sits at the horizontal middle and the score slides left by
                // the fraction of DT since TTT: 250 ms into a 1000 ms tick shifts it by a quarter
                // column.
                float xoff = mx - d * t;

                long DIFF = System.currentTimeMillis() - TTT;
                float XPLUS = d * DIFF / DT;

                xoff -= XPLUS;

                int VOICES = 0;
                if (KOMBI[param[10]][0] > 0) {
                    SOURCES[VOICES] = 0;
                    VOICES++;
                }
                if (KOMBI[param[10]][1] > 0) {
                    SOURCES[VOICES] = 1;
                    VOICES++;
                }
                if (KOMBI[param[10]][2] > 0) {
                    SOURCES[VOICES] = 2;
                    VOICES++;
                }
                if (KOMBI[param[10]][3] > 0) {
                    SOURCES[VOICES] = 3;
                    VOICES++;
                }

                for (int i = 0; i < VOICES; i++) {
                    int ii = SOURCES[i];

                    // Colour per score row, with DECKUNG as alpha.
                    if (ii == 0) fill(255, 0, 0, DECKUNG);
                    else if (ii == 1) fill(0, 255, 0, DECKUNG);
                    else if (ii == 2) fill(0, 0, 255, DECKUNG);
                    else if (ii == 3) fill(255, 255, 0, DECKUNG);

                    for (int k = 0; k < m[ii].length; k++) {
                        int MIDIMIDI = m[ii][k];
                        if (MIDIMIDI < midimin[ii] || MIDIMIDI > midimax[ii]) MIDIMIDI = 0;
                        if (MIDIMIDI > 0)
                            ellipse(xoff + d * k, height - d * m[ii][k] - d * 0.5f, d, d);
                    }
                }

            } // TRY
            catch (Exception e) {
            }

        }

    }// RUNNABLE



   public class RingSelect
   {
      float x, y, r;
      String symbols;
      int[][]cols;
      int SELECTED = 0;
      
      public int get(){return SELECTED;}
      public void set(int s){SELECTED=s;}
      
      public RingSelect(float x, float y, float r, String symbols, int[][] cols)
      {
         this.x=x;this.y=y;this.r=r;this.symbols=symbols;this.cols=cols;SELECTED=0;
      }
      
      public void draw()
      {
         noStroke();
         float dphi = TWO_PI/symbols.length();
         for (int i = 0;i < symbols.length();i++)
         {
            fill(cols[i][0],cols[i][1],cols[i][2]);
            // Segment i spans angles (n-1-i)·dphi to (n-i)·dphi, so digits are laid out against
            // arc()'s angle direction.
            arc(x,y,r*2,r*2,dphi*(symbols.length()-1-i),dphi*(symbols.length()-i));
         }
         fill(0);ellipse(x,y,r,r);
      }
      
      public void mousePressed(float mx,float my)
      {
         float dist = sqrt((mx-x)*(mx-x)+(my-y)*(my-y));
         // Only the ring between the inner black disk (radius 0.5r) and the outer edge counts as a
         // hit.
         if (dist>=0.5f*r && dist<=r)
         {
            float vx=(mx-x)/dist;
            float vy=(my-y)/dist;
            float phi = acos(vx);
            // The angle is taken the opposite way from arc(), which together with the reversed
            // segments in draw() maps each wedge back to its own digit.
            if (vy>0){phi=-phi;}
            while (phi>TWO_PI){phi-=TWO_PI;}
            while (phi<0){phi+=TWO_PI;}
            SELECTED = (int) (phi*symbols.length()/TWO_PI);
         }
      }
   }

   public class RingSlider
   {
      float x, y;
      float r;
      float VALUE, VMIN, VMAX;
      
      public int get(){return round(VALUE);}
      public void set(int v){VALUE=v;}
      
      public RingSlider(float x, float y, float r, float VALUE, float VMIN, float VMAX)
      {
         this.x=x;this.y=y;this.r=r;this.VALUE=VALUE;this.VMIN=VMIN;this.VMAX=VMAX;
      }

      public void draw()
      {
         // The value maps linearly onto a full turn from VMIN.
         float PHI = TWO_PI*(VALUE-VMIN)/(VMAX-VMIN);
         noStroke();
         fill(127, 127, 127);
         ellipse(x,y,r*2,r*2);
         fill(255);
         arc(x,y,r*2,r*2,0,PHI);
         stroke(0);
         strokeWeight(height/200.0f);
         line(x,y,x+r*cos(PHI),y+r*sin(PHI));
         fill(255, 0, 0);
         noStroke();
         ellipse(x+r*cos(PHI),y+r*sin(PHI),r*0.5f,r*0.5f);
         fill(0);
         ellipse(x,y,r,r);
         fill(255);
         textSize(TEXTSIZE2*0.4f);
         text(round(VALUE),x,y+r*0.1f);
      }
      boolean ACTIVE = false;
      public void mousePressed(float mx,float my)
      {
         float PHI = TWO_PI*(VALUE-VMIN)/(VMAX-VMIN);
         float xx = x+r*cos(PHI);
         float yy = y+r*sin(PHI);
         float dist = sqrt((mx-xx)*(mx-xx)+(my-yy)*(my-yy));
         // Dragging starts only when the press lands within 0.3r of the knob.
         if (dist<r*0.3f && !ACTIVE)
         {
            ACTIVE = true;
         }
      }
      public void mouseReleased(float mx,float my)
      {
         if (ACTIVE)
         {
            ACTIVE = false;
            if (UPDATE)
            {
                  // The score is rebuilt on release, not during the drag.
                  update();
            }
         }
      }
      public void mouseDragged(float mx,float my)
      {
         if (ACTIVE)
         {
            float x2 = mx-x;
            float y2 = my-y;
            float l2 = sqrt(x2*x2+y2*y2);
            if (l2>0)
            {
               x2 = x2/l2;
               y2 = y2/l2;
               
               float phi=acos(x2);
               // Here the angle follows arc()'s direction, so the knob stays under the pointer: on
               // the BPM wheel (20 to 240) pointing straight down gives 20 + 220·0.25 = 75.
               if (y2<0) phi=-phi;
               while (phi>TWO_PI){phi-=TWO_PI;}
               while (phi<0){phi+=TWO_PI;}
               VALUE = VMIN + (VMAX-VMIN)*phi/TWO_PI;
            }
         }
      }
   }
  
/**
 * Builds the music from the frames in three steps: ring digits per frame, cyclic digit rows, then
 * MIDI rows.
 */
public class Score
{
  EMO emo;
  int[][]sequences;
  int[][]freqscore;
  int[][]midiscore;
  int[][]pmidi;
  boolean[]perlaubt;
  int[]midialt;
  
  public Score()
  {
    emo=new EMO();
    sequences = null;
    freqscore = null;
    midiscore = null;
    pmidi = null;
    perlaubt = null;
    midialt = null;
  }
  
  /**
   * Reuses arrays whose sizes still fit and reads each ring's digits in the order FrameTools uses.
   */
  public void updateNumberPattern(ArrayList<int[]>frames, int[][]m)
  {
    if (sequences == null)
    {
      sequences=new int[frames.size()][];
    }else if (sequences.length != frames.size())
    {
      sequences=new int[frames.size()][];
    }
    for (int FRAME = 0;FRAME < frames.size(); FRAME++)
    {
        int f[]=frames.get(FRAME);
        int i = f[0];
        int k = f[1];
        int u=f[2];
    	
       if (sequences[FRAME] == null)
       {
          sequences[FRAME] = new int[(u-1)*4];
       }else if (sequences[FRAME].length != (u-1)*4)
       {
          sequences[FRAME] = new int[(u-1)*4];
       }
       
      int[]SEQ = sequences[FRAME];
      int inx = 0;
      // A frame that does not fit the current grid throws here; the error is printed and the rest
      // of that sequence stays as it was.
      try
    {
      int ii=i;
      int kk=k;
      for (ii = i;ii < i+u-1; ii++ )
      {
          SEQ[inx++] = m[ii][kk];
      }
      ii = i+u-1;
      kk=k;
      for (kk = k;kk < k+u-1; kk++ )
      {
          SEQ[inx++] = m[ii][kk];
      }
      ii=i+u-1;
      kk=k+u-1;
      for (ii = i+u-1;ii >= i+1; ii-- )
      {
          SEQ[inx++] = m[ii][kk];
      }
      ii=i;
      kk=k+u-1;
      for (kk = k+u-1;kk >= k+1; kk-- )
      {
          SEQ[inx++] = m[ii][kk];
      }

    } // Try, nur damit keine Exceptions (Fehler bei index ausserhalb bounds) ))auftreten...
    catch(Exception fff){println("FEHLER: "+fff);}
    }
  }

 /**
  * Least common multiple by counting up from the larger value: kgv(4,8) is 8, kgv(8,12) is 24.
  * Both must be positive; ring lengths are multiples of 4.
  */
 public int kgv(int a, int b)
 {
  if (a>b){int h=a;a=b;b=h;}
  int x=b;
  while (x%a!=0 || x%b!=0){x++;}
  return x;
 }

public void updateFreqScore()
{

  int s = 0;
  for (int i = 0;i < sequences.length; i++ )
  {
    // The total length is the sum of lcm(length i, length i+1) around the cycle; for two rings of
    // 4 and 8 cells that is 8+8 = 16.
    s+=kgv(sequences[i].length,sequences[(i+1)%sequences.length].length);
  }
  
 
    if (freqscore == null)
    {
      freqscore = new int[sequences.length][s];
    }
    else if (freqscore.length != sequences.length)
    {
      freqscore = new int[sequences.length][s];
    }
    else if (freqscore.length > 0)
    {
      if (freqscore[0].length != s)
      {
        freqscore = new int[sequences.length][s];
      }
    }
  
  
  // Row i starts at sequence i and runs through all sequences cyclically, each repeated to the lcm
  // with its successor; every row then has the same length s. For lengths 4 and 8, row 0 is the
  // first sequence twice then the second once, row 1 the reverse.
  for (int i = 0;i < freqscore.length; i++ )
  { 
     int inx = 0;
    for (int k = 0;k < sequences.length; k++ )
    {
      int q=kgv(sequences[(k+i)%sequences.length].length,sequences[(k+i+1)%sequences.length].length);
      for (int u = 0;u < q; u++ )
      {
        freqscore[i][inx++]=sequences[(k+i)%sequences.length][u%sequences[(k+i)%sequences.length].length];
      }
    }
  }
}

   public void updateMidiScore(int percent, int []midimin, int[]midimax)
   {
     
     
     int PERCENT = percent;
     int pakt=percent;
     
      // Built only with at least three frames, since each note combines three rows.
      if (midiscore == null && freqscore.length >= 3)
      {
        midiscore = new int[freqscore.length][freqscore[0].length];
        midialt = new int[midiscore[0].length];
      }
      else if (midiscore != null && freqscore.length >= 3)
      {
        if (midiscore.length != freqscore.length)
        {
          midiscore = new int[freqscore.length][freqscore[0].length];
          midialt = new int[midiscore[0].length];
        }
        else if (midiscore[0].length != freqscore[0].length)
        {
          midiscore = new int[freqscore.length][freqscore[0].length];
          midialt = new int[midiscore[0].length];
        }
      }
      
      if (midiscore != null && midiscore.length==freqscore.length && midiscore[0].length==freqscore[0].length)
      {        
        if (pmidi==null)
        {
          // One row per candidate percent in the search range around the current one, four voices
          // each.
          pmidi=new int[param[11]*2+1][MAX_STIMMEN];
          perlaubt=new boolean[param[11]*2+1];
        }
        else if (pmidi.length != param[11]*2+1)
        {
          pmidi=new int[param[11]*2+1][MAX_STIMMEN];
          perlaubt=new boolean[param[11]*2+1];
        }
        else if (pmidi[0].length != MAX_STIMMEN)
        {
          pmidi=new int[param[11]*2+1][MAX_STIMMEN];
          perlaubt=new boolean[param[11]*2+1];
        }
        
        for (int k = 0;k < midiscore[0].length; k++ )
        {
          if (param[11]>0)
          {
          // Candidate percents are clamped to 0 to PERCENT_MAX, so near the bounds fewer than
          // 2·range+1 candidates are filled.
          int pmin = percent-param[11];
          int pmax = percent+param[11];
          while (pmin < 0){pmin++;}
          while (pmax > PERCENT_MAX){pmax--;}
          int inx = 0;
          for (int q = 0;q < perlaubt.length; q++){perlaubt[q]=false;}
          for (int q = pmin;q <= pmax; q++ )
          {
            for (int i = 0;i < MAX_STIMMEN; i++ )
            {
              int a = freqscore[(0+i)%freqscore.length][k];
              int b = freqscore[(1+i)%freqscore.length][k];
              int c = freqscore[(2+i)%freqscore.length][k];
              // Note from the product of three cyclically adjacent digits times the percent;
              // duplicate notes of lower voices become rests.
              int f = a*b*c*q;
              double df = (f*(double)(1/100.0f));
              int midi=emo.f2m(df,12);
              if (i<3 && (midi < midimin[i] || midi > midimax[i])){midi=0;}
              
              for (int iii = 0;iii < i; iii++ )
              {
                if (pmidi[inx][iii] == midi){midi=0;}
              }
              pmidi[inx][i]=midi;
            }
            inx++;
          }// bestmöglichen Takt suchen
          // Pruefe, ob Takt innerhalb des %-Gültigkeitsbereichs mindestens einen korregierten Ton hat, wenn die Ursprungsfrequenz einen hat:
          for (int q = 0;q < inx; q++ )
          {
            // A candidate is allowed only when its note/rest pattern equals that of the middle
            // entry pmidi.length/2.
            perlaubt[q] = true;
            for (int u = 0;u < pmidi[q].length; u++ )
            {
              if (pmidi[q][u]>0 && pmidi[pmidi.length/2][u]==0 || pmidi[q][u]==0 && pmidi[pmidi.length/2][u]>0)
              {perlaubt[q] = false;}
            }
          }
          
          
          // Error = sum over voices of each jump from the previous note beyond 7 semitones: 60 to
          // 70 adds 3.
          int BEST = pmidi.length/2;
          int FEHLERBEST = 0;
          // Berechnung des Notenhubs
          for (int i = 0;i < MAX_STIMMEN; i++ )
          { 
            if (midialt[i]>0 && pmidi[BEST][i]>0)
            {
              if (iabs(midialt[i]-pmidi[BEST][i])>7)
              {        
                FEHLERBEST+=iabs(midialt[i]-pmidi[BEST][i])-7;
              }
            }
          }
          
          // Searches from both ends toward the middle; only a strictly lower error replaces the
          // middle entry.
          for (int q = 0;q < inx/2; q++ )
          {
            if (perlaubt[q])
            {
              int FEHLERNEU = 0;
              for (int i = 0;i < MAX_STIMMEN; i++ )
              { 
                if (midialt[i]>0 && pmidi[q][i]>0)
                {
                  if (iabs(midialt[i]-pmidi[q][i])>7)
                  {        
                    FEHLERNEU+=iabs(midialt[i]-pmidi[q][i])-7;
                  }
                }
              }
              if (FEHLERNEU < FEHLERBEST)
              {
                FEHLERBEST=FEHLERNEU;
                BEST = q;
                PERCENT = (pmin+q);
              }
            }
          }
          
          for (int q = inx-1;q >= inx/2; q-- )
          {
            if (perlaubt[q])
            {
              int FEHLERNEU = 0;
              for (int i = 0;i < MAX_STIMMEN; i++ )
              { 
                if (midialt[i]>0 && pmidi[q][i]>0)
                {
                  if (iabs(midialt[i]-pmidi[q][i])>7)
                  {        
                    FEHLERNEU+=iabs(midialt[i]-pmidi[q][i])-7;
                  }
                }
              }
              if (FEHLERNEU < FEHLERBEST)
              {
                FEHLERBEST=FEHLERNEU;
                BEST = q;
                PERCENT = (pmin+q);
              }
            }
          }
          
          if (PERCENT != percent)
          {
            println("+++++++++++++++++"+k+"/"+midiscore[0].length+" P NEU="+PERCENT+" alt:"+percent+"  ERR:"+FEHLERBEST);
            // The chosen percent carries on to the following columns, so the percent can drift
            // across the score.
            percent=PERCENT;
          }
          
          }// wenn auto fixing
          // A range of 0 turns the search off and always uses the slider's percent.
          if (param[11]==0)
          {PERCENT=pakt;percent=pakt;}
          
          // MIDICORR:
          for (int i = 0;i < midiscore.length; i++ )
          {
            {
              int a = freqscore[(0+i)][k];
              int b = freqscore[(1+i)%freqscore.length][k];
              int c = freqscore[(2+i)%freqscore.length][k];
              // Digits 1, 2 and 5 at percent 2200 give 22000/100 = 220 Hz, MIDI 57: a rest on row
              // 0 (64 to 93) but a note on row 1 (53 to 84).
              int f = a*b*c*percent;
              double df = (f*(double)(1/100.0f));
              int midi=emo.f2m(df,12);
              if (midi < midimin[i % midimin.length] || midi > midimax[i % midimin.length]){midi=0;}
              
              for (int iii = 0;iii < i; iii++ )
              {
                if (midiscore[iii][k] == midi){midi=0;}
              }
              midiscore[i][k]=midi;
            }
          }

          // Keeps each row's last sounding note for the jump error of the next column.
          for (int i = 0;i < midiscore.length; i++ )
          {
            if (midiscore[i][k] > 0)
            midialt[i] = midiscore[i][k];
          }
        }
        // Runs after every column is set: a note repeated in the following columns keeps only its
        // first entry, so 60,60,60,62 becomes 60,0,0,62, while 60,60,62,60 becomes 60,0,62,60.
        for (int k = 0;k < midiscore[0].length; k++ )
        {
          // Regel: Nur die erste Ziffer je Takt ist am Takt gebunden, die anderen bis zum Taktwechsel oder Tonwechsel
          for (int i = 0;i < midiscore.length; i++ )
          {
              int m = midiscore[i][k];
              if (m>0)
              {
                for (int q = k+1;q < midiscore[i].length && midiscore[i][q]==m ; q++ )
                {
                  midiscore[i][q] = 0;
                }
              }
          }
        }
      }//
            
   }

   public void showFreqScore()
   {
     println("freqscore:");
     if (freqscore != null)
     {
       for (int i = 0;i < freqscore.length; i++ )
       {
         for (int k = 0;k < freqscore[i].length; k++ )
         {
           print(freqscore[i][k]);
         }
         println();
       }
     }
     println("end freqscore:");
   }
  
   
   
  public void showMidiScore()
  {
      println("midiscore:");
     if (midiscore != null)
     {
       for (int i = 0;i < midiscore.length; i++ )
       {
         for (int k = 0;k < midiscore[i].length; k++ )
         {
           print(midiscore[i][k]+" ");
         }
         println();
       }
     }
     println("end midiscore:");
  }
  
   public void showSequences()
   {
     println("Sequences:");
     if (sequences != null)
     {
       if (sequences.length > 0 )
       {
         for (int i = 0;i < sequences.length; i++ )
         {
           if (sequences[i] != null)
           {
             if (sequences[i].length > 0)
             {
               for (int k = 0;k < sequences[i].length; k++ )
               {
                 print(sequences[i][k]);
               }
               println();
             }
           }
         }
       }
     }
     println("End Sequences:");
   }
    
}

/**
 * Builds the sound chain: four WavInstruments feed Instruments2Channel, then ChannelMapper,
 * Channel2Buffer and Soundcard, each stage's sink set as the next one's source and registered as
 * its successor.
 */
public class Seq
{ 
  int max_poly=500;
  WavInstrument[] inst;
  Instruments2Channel inst2chan;
  ChannelMapper channelmapper;
  Channel2Buffer channel2buffer;
  Soundcard soundcard;
  boolean[] muted = new boolean[4];
  /**
   * Per-instrument gains for channels 0 and 1: instruments 0 and 2 lean to channel 0, 1 and 3 to
   * channel 1.
   */
  double[][] volume=new double[][]{{0.06f,0.04f},{0.04f,0.06f},{0.06f,0.04f},{0.04f,0.06f}};
  public Seq(PApplet pap, int MAX_POLYPHONY)
  {
    max_poly = MAX_POLYPHONY;
    int number_of_channels = 2;
    int sample_rate = 44100;
    int buffer_size = 512;
    
    inst = new WavInstrument[4];
    inst[0] = new WavInstrument(pap, number_of_channels, sample_rate, 0, 1, max_poly, 0);
    inst[1] = new WavInstrument(pap, number_of_channels, sample_rate, 0, 1, max_poly, 1);
    inst[2] = new WavInstrument(pap, number_of_channels, sample_rate, 0, 1, max_poly, 2);
    inst[3] = new WavInstrument(pap, number_of_channels, sample_rate, 0, 1, max_poly, 3);
    // Widens every instrument to notes 21 to 108; notes beyond the recorded ones play the nearest
    // sample at a shifted rate.
    inst[0].setMidimin(21);
    inst[0].setMidimax(108);
    inst[1].setMidimin(21);
    inst[1].setMidimax(108);
    inst[2].setMidimin(21);
    inst[2].setMidimax(108);
    inst[3].setMidimin(21);
    inst[3].setMidimax(108);
    for(int i=0;i<inst.length;i++)
    {
      inst[i].setSource(volume[i]);
    }
    inst2chan = new Instruments2Channel(sample_rate, buffer_size,
        number_of_channels);
    inst2chan.setSource(inst);

    channelmapper = new ChannelMapper(new int[]{ 0, 1 });
    channelmapper.setSource(inst2chan.getSink());
    inst2chan.registerSuccessor(channelmapper);

    channel2buffer = new Channel2Buffer(sample_rate, buffer_size, number_of_channels);
    channel2buffer.setSource(channelmapper.getSink());
    channelmapper.registerSuccessor(channel2buffer);

    soundcard = new Soundcard(sample_rate, buffer_size, number_of_channels);
    soundcard.setSource(channel2buffer.getSink());
    channel2buffer.registerSuccessor(soundcard);
  }
  
  public int mutecount(){
   int mc=0;
   for (int i = 0;i < muted.length; i++ )
   {
     if (muted[i]){mc++;}
   }
   return mc;
  }
  
  
  public void stop(int voice, int midi)
  {
    if (midi>=inst[voice].getMidimin() && midi<=inst[voice].getMidimax())
    {
      // Fades with FADE_OUT_MS, 100 ms.
      inst[voice].stop(FADE_OUT_MS, midi);
    }
  }
  
  /**
   * Returns false only for notes outside the instrument's range; true does not mean a free slot
   * was found.
   */
  public boolean play(int voice, int midi, float gain_left, float gain_right)
  {
    if (midi>=inst[voice].getMidimin() && midi<=inst[voice].getMidimax())
    {
      inst[voice].play(midi, gain_left, gain_right);
      return true;
    }
    return false;
  }
}

  // Draws mandala symbols as layered circles and squares in the given and background colour.
  public class Symbol {

    /**
     * Digits 1 to 3 draw nested circles, 4 and 5 nested squares, 6 to 9 squares with circles or
     * more squares inside, alternating the background colour and fill(col); 0 and other values
     * draw a full-cell square with an outline. Shapes are shrunk to 0.8 of the cell.
     */
    public void draw(int number, float x, float y, float d, int col, int[] back) {

      noStroke();

      float faktor = 0.8f;
      float dd = d;
      d *= faktor;

      float d2 = 0.2f * d;
      float d4 = 0.4f * d;
      float d6 = 0.6f * d;
      float d8 = 0.8f * d;

      switch (number) {
        case 1:
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        case 2:
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d6, d6);
          fill(col);
          ellipse(x, y, d4, d4);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        case 3:
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d, d);
          fill(col);
          ellipse(x, y, d8, d8);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d6, d6);
          fill(col);
          ellipse(x, y, d4, d4);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        case 4:
          fill(back[0], back[1], back[2]);
          rect(x - d6 * 0.5f, y - d6 * 0.5f, d6, d6);
          fill(col);
          rect(x - d4 * 0.5f, y - d4 * 0.5f, d4, d4);
          break;
        case 5:
          fill(back[0], back[1], back[2]);
          rect(x - d6 * 0.5f, y - d6 * 0.5f, d6, d6);
          fill(col);
          rect(x - d4 * 0.5f, y - d4 * 0.5f, d4, d4);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        case 6:
          fill(back[0], back[1], back[2]);
          rect(x - d * 0.5f, y - d * 0.5f, d, d);
          fill(col);
          rect(x - d8 * 0.5f, y - d8 * 0.5f, d8, d8);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d6, d6);
          fill(col);
          ellipse(x, y, d4, d4);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        case 7:
          fill(back[0], back[1], back[2]);
          rect(x - d * 0.5f, y - d * 0.5f, d, d);

          fill(col);
          rect(x - d8 * 0.5f, y - d8 * 0.5f, d8, d8);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d, d);

          fill(col);
          ellipse(x, y, d8, d8);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d6, d6);

          fill(col);
          ellipse(x, y, d4, d4);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        case 8:
          fill(back[0], back[1], back[2]);
          rect(x - d * 0.5f, y - d * 0.5f, d, d);
          fill(col);
          rect(x - d8 * 0.5f, y - d8 * 0.5f, d8, d8);
          fill(back[0], back[1], back[2]);
          rect(x - d6 * 0.5f, y - d6 * 0.5f, d6, d6);
          fill(col);
          rect(x - d4 * 0.5f, y - d4 * 0.5f, d4, d4);
          break;
        case 9:
          fill(back[0], back[1], back[2]);
          rect(x - d * 0.5f, y - d * 0.5f, d, d);
          fill(col);
          rect(x - d8 * 0.5f, y - d8 * 0.5f, d8, d8);
          fill(back[0], back[1], back[2]);
          rect(x - d6 * 0.5f, y - d6 * 0.5f, d6, d6);
          fill(col);
          rect(x - d4 * 0.5f, y - d4 * 0.5f, d4, d4);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        default:
          stroke(0);
          fill(back[0], back[1], back[2]);
          rect(x - dd / 2, y - dd / 2, dd, dd);
          break;
      }
    }

    /**
     * Same shapes at full cell size, used by the four quadrant views, which skip zeros.
     */
    public void draw2(int number, float x, float y, float d, int col, int[] back) {

      noStroke();

      float faktor = 1.0f;
      float dd = d;
      d *= faktor;

      float d2 = 0.2f * d;
      float d4 = 0.4f * d;
      float d6 = 0.6f * d;
      float d8 = 0.8f * d;

      switch (number) {
        case 1:
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        case 2:
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d6, d6);
          fill(col);
          ellipse(x, y, d4, d4);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        case 3:
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d, d);
          fill(col);
          ellipse(x, y, d8, d8);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d6, d6);
          fill(col);
          ellipse(x, y, d4, d4);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        case 4:
          fill(back[0], back[1], back[2]);
          rect(x - d6 * 0.5f, y - d6 * 0.5f, d6, d6);
          fill(col);
          rect(x - d4 * 0.5f, y - d4 * 0.5f, d4, d4);
          break;
        case 5:
          fill(back[0], back[1], back[2]);
          rect(x - d6 * 0.5f, y - d6 * 0.5f, d6, d6);
          fill(col);
          rect(x - d4 * 0.5f, y - d4 * 0.5f, d4, d4);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        case 6:
          fill(back[0], back[1], back[2]);
          rect(x - d * 0.5f, y - d * 0.5f, d, d);
          fill(col);
          rect(x - d8 * 0.5f, y - d8 * 0.5f, d8, d8);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d6, d6);
          fill(col);
          ellipse(x, y, d4, d4);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        case 7:
          fill(back[0], back[1], back[2]);
          rect(x - d * 0.5f, y - d * 0.5f, d, d);

          fill(col);
          rect(x - d8 * 0.5f, y - d8 * 0.5f, d8, d8);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d, d);

          fill(col);
          ellipse(x, y, d8, d8);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d6, d6);

          fill(col);
          ellipse(x, y, d4, d4);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        case 8:
          fill(back[0], back[1], back[2]);
          rect(x - d * 0.5f, y - d * 0.5f, d, d);
          fill(col);
          rect(x - d8 * 0.5f, y - d8 * 0.5f, d8, d8);
          fill(back[0], back[1], back[2]);
          rect(x - d6 * 0.5f, y - d6 * 0.5f, d6, d6);
          fill(col);
          rect(x - d4 * 0.5f, y - d4 * 0.5f, d4, d4);
          break;
        case 9:
          fill(back[0], back[1], back[2]);
          rect(x - d * 0.5f, y - d * 0.5f, d, d);
          fill(col);
          rect(x - d8 * 0.5f, y - d8 * 0.5f, d8, d8);
          fill(back[0], back[1], back[2]);
          rect(x - d6 * 0.5f, y - d6 * 0.5f, d6, d6);
          fill(col);
          rect(x - d4 * 0.5f, y - d4 * 0.5f, d4, d4);
          fill(back[0], back[1], back[2]);
          ellipse(x, y, d2, d2);
          break;
        default:
          stroke(0);
          fill(back[0], back[1], back[2]);
          rect(x - dd / 2, y - dd / 2, dd, dd);
          break;
      }
    }
  }

  public void settings() {
    fullScreen();
  }

  /**
   * Widgets and buttons are created before LOAD(), which sets the sliders and a button label
   * through the letter case; Seq loads all samples before the Dump and Player threads start.
   */
  public void setup() {
    textAlign(CENTER);
    TEXTSIZE2 = height/10.0f;
    TEXTSIZE3 = height/40.0f;
    // first start: write the ten mandalas
    if (loadParamlist(param[7]) == null) initAll();

    MANDALA = new Mandala(mandala);
    // Sizes 12, 18, 24, 30 and 36; for 36 that is 14910 rings.
    for (int i=0; i<frametools.length; i++) frametools[i] = new FrameTools(msize[i*2]);
    FRAMETOOLS = frametools[0];
    ringselectnumber = new RingSelect(height*1.35f, height*0.125f, height*0.1f, "0123456789", COL);
    sliderPERCENT = new RingSlider(height*1.35f, height*0.375f, height*0.1f, param[8], 0, PERCENT_MAX);
    sliderPDRIVE = new RingSlider(height*1.35f, height*0.625f, height*0.1f, param[11], 0, PRANGE_MAX);
    sliderBPM = new RingSlider(height*1.35f, height*0.875f, height*0.1f, param[9], 20, 240);

    button = new Button[11];
    button[0] = new Button(0, "CLEAR", 'x');
    button[1] = new Button(1, "UPDATE", 'w');
    button[2] = new Button(2, "hotspotM", 'u');
    button[3] = new Button(3, "SAVE", 's');
    button[4] = new Button(4, "LOAD", 'l');
    button[5] = new Button(5, "NEXT:"+param[7], 'y');
    button[6] = new Button(6, "BACK", 'z');
    button[7] = new Button(7, "VIEW", 'v');
    button[9] = new Button(9, "VOICES", 'q');
    button[10] = new Button(10, "MUTE", 'm');

    // Loads slot 0; the score is built only when UPDATE is on.
    LOAD();

    seq = new Seq(this, MAX_POLYPHONY);
    dump = new Dump(this);
    new Thread(dump).start();
    player = new Player(score);
  }

  public void draw() {
    background(0);
    // ANLEITUNG first, for ten seconds from TTTT
    if (System.currentTimeMillis() < TTTT + 10000) {
      fill(255);
      textSize(TEXTSIZE3);
      text(ANLEITUNG, width/2, height*0.1f);
      return;
    }
    // Buttons and wheels are drawn over whichever view param[6] selects.
    if (param[6] == 0) MANDALA.drawNumbers();
    else if (param[6] == 1) MANDALA.drawSymbols();
    else if (param[6] == 2) player.drawScore(true, 255);
    else MANDALA.drawMandalaView();

    for (int i=0; i<button.length; i++) if (button[i] != null) button[i].draw();
    ringselectnumber.draw();
    sliderPERCENT.draw();
    sliderPDRIVE.draw();
    sliderBPM.draw();
  }

  public void keyPressed() {
    keyPressed(key);
  }

  public void mousePressed() {
    // a touch keeps the ANLEITUNG longer
    if (System.currentTimeMillis() < TTTT + 10000) {
      TTTT = System.currentTimeMillis();
      return;
    }
    for (int i=0; i<button.length; i++) if (button[i] != null) button[i].mousePressed(mouseX, mouseY);
    ringselectnumber.mousePressed(mouseX, mouseY);
    INX = ringselectnumber.get();
    sliderPERCENT.mousePressed(mouseX, mouseY);
    sliderPDRIVE.mousePressed(mouseX, mouseY);
    sliderBPM.mousePressed(mouseX, mouseY);

    // enter INX on the grid cell (i,k)
    int i = mouseY*MSIZE/height;
    int k = mouseX*MSIZE/height;
    // Edits are possible only in the digit and symbol views, and entering the digit a cell already
    // holds is ignored.
    if (param[6] < 2 && i < MSIZE && k < MSIZE && !MANDALA.isTrivial(i, k, INX)) {
      if (MANDALA.changesExistingFrame(i, k, INX, frames)) {
        if (!MANDALA.involvedFramesUseColor(i, k, INX, frames)) {
          // A border cell of existing frames may change only when none of those frames already
          // uses the new digit; its old value is read before the change.
          MANDALA.changeColor(i, k, INX, mandala[i][k], frames, history);
          if (UPDATE) update();
        }
      } else {
        // Completed rings are found before the cell is written, because newFramesFinished() puts
        // the new digit in only temporarily.
        FRAMETOOLS.newFramesFinished(i, k, INX, mandala, frames);
        mandala[i][k] = INX;
        history.add(new int[]{i, k, INX, seconds()});
        // Writes the second grid copy and rebuilds the score when UPDATE is on.
        MANDALA.set(i, k, INX);
      }
    }
  }

  /**
   * Only the wheels react to dragging.
   */
  public void mouseDragged() {
    sliderPERCENT.mouseDragged(mouseX, mouseY);
    sliderPDRIVE.mouseDragged(mouseX, mouseY);
    sliderBPM.mouseDragged(mouseX, mouseY);
  }

  public void mouseReleased() {
    for (int i=0; i<button.length; i++) if (button[i] != null) button[i].mouseReleased();
    sliderPERCENT.mouseReleased(mouseX, mouseY);
    sliderPDRIVE.mouseReleased(mouseX, mouseY);
    sliderBPM.mouseReleased(mouseX, mouseY);
  }

  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[]{
      "MandalaMusicApp56_PD_KLAR_PIANO"
    };
    if (passedArgs != null) {
      // Starts the sketch by class name, with any command-line arguments appended.
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }

  /**
   * Four callbacks matching the sketch's draw and mouse handlers.
   */
  public interface iMode {

    public void draw();

    public void mousePressed();

    public void mouseDragged();

    public void mouseReleased();
  }
}
