import hypermedia.net.UDP;

import java.util.ArrayList;
import processchains.Instrument;
import processchains.Utilities;
import processchains.iConvertor;
import processchains.wavfiles.WavLoader;

import processing.core.PApplet;

public class MandalaMusicApp56_PD_KLAR_PIANO extends PApplet {

	public class WavInstrument extends Instrument {

		double dV = 100000;
		
		double[] channel;
		double[] volume;
		double[] volume_new;
		int sample_rate;
		int midimin;
		int midimax;
		float[][][]ton;
		int[]miditon;
		double[][]midimapping;
		double[][]active;
		int mapping_left;
		int mapping_right;

		@Override
		public double[]getSink(){
			// Returns the live array, which step overwrites on every call.
			return channel;
		}
		
		public void registerSuccessor( iConvertor successor){}
		
		@Override
		public void setSource(double[] source) {
			// The array is kept by reference and read on every step; it needs at least as many
			// entries as volume.
			this.volume_new = source;
		}
		
//		Version mit ungekürzten Instrumenten	
		
		public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right, int poly_max, int instrument_specification_index){
			this.sample_rate = sample_rate;
			this.volume = new double[number_of_channels];
			this.channel = new double[number_of_channels];
			WavLoader wavLoader = new WavLoader(pap);
			// Entry 0 is the file name prefix, entries 1.. are MIDI notes; each file is prefix +
			// note + ".wav".
			String[] instrument_specification = wavLoader.available_wav_files[instrument_specification_index];
			ton = new float[instrument_specification.length-1][][];
			miditon = new int[instrument_specification.length-1];
			
			// Start outside the valid range so the first note sets both bounds.
			midimin = 127;
			midimax = 0;
			
			for(int i=0; i < miditon.length; i++){
				// Parsed as double then truncated, so "60.0" and "60.7" both give 60.
				miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
				if (miditon[i] < midimin) midimin = miditon[i];
				if (miditon[i] > midimax) midimax = miditon[i];
				ton[i] = wavLoader.loadWavFromLib(  instrument_specification[0]+ instrument_specification[i+1]+".wav",1.0f,1.0f, sample_rate );
			}
			findMidiMapping();
			active = new double[poly_max][8];
			for(int i=0; i < active.length; i++){
				// -1 marks a free polyphony slot for play and step.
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
			this.sample_rate = sample_rate;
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
				ton[i] = wavLoader.loadWavFromLib(  instrument_specification[0]+ instrument_specification[i+1]+".wav",1.0f,1.0f, sample_rate, max_samples);
				
				// Ausblenden:
				int fade_out = fade_out_samples;
				// Clamped to length-1 so the loop never reads before index 0.
				if (fade_out > ton[i][0].length -1) fade_out = ton[i][0].length -1;
				for(int kk=0; kk < fade_out; kk++){
					// The last sample is scaled by 0, rising toward 1; fade_out 4 scales the last
					// four samples by 0, 0.25, 0.5, 0.75.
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
			this.sample_rate = sample_rate;
			this.volume = new double[number_of_channels];
			this.channel = new double[number_of_channels];
			WavLoader wavLoader = new WavLoader(pap);
			ton = new float[instrument_specification.length-1][][];
			miditon = new int[instrument_specification.length-1];
			for(int i=0; i < miditon.length; i++){
				miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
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
			this.sample_rate = sample_rate;
			this.volume = new double[number_of_channels];
			this.channel = new double[number_of_channels];
			WavLoader wavLoader = new WavLoader(pap);
			ton = new float[instrument_specification.length-1][][];
			miditon = new int[instrument_specification.length-1];
			for(int i=0; i < miditon.length; i++){
				miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
				float[][]source = wavLoader.loadWav(  instrument_specification[0]+ instrument_specification[i+1]+".wav",1.0f,1.0f, sample_rate );
				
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
			this.sample_rate = sample_rate;
			this.volume = new double[number_of_channels];
			this.channel = new double[number_of_channels];
			WavLoader wavLoader = new WavLoader(pap);
			ton = new float[instrument_specification.length-1][][];
			miditon = new int[instrument_specification.length-1];
			for(int i=0; i < miditon.length; i++){
				miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
				float[][]source = wavLoader.loadWav(  instrument_specification[0]+ instrument_specification[i+1]+".wav",1.0f,1.0f, sample_rate );
				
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
		
		private void findMidiMapping(){	
			midimapping = new double[128][3];
			for(int k=0; k < midimapping.length; k++){
				int soll_midi = k; 
				int diff_min=Integer.MAX_VALUE;
				int inx_best=0;
				// With an empty miditon inx_best stays 0 and miditon[0] throws.
				for(int p=0; p < miditon.length; p++){
					int ist_midi = miditon[p];
					int diff_neu = ist_midi - soll_midi;
					if( diff_neu < 0) diff_neu = -diff_neu;
					// With <= a tie between two samples equally far away goes to the later entry
					// in miditon.
					if( diff_neu <= diff_min){
						diff_min = diff_neu;
						inx_best = p;	
					}
				}
				// Row per MIDI note: sample index, frequency of that sample's note, frequency of
				// the requested note.
				midimapping[k][0] = inx_best;
				midimapping[k][1] = Utilities.midi2Frequency(miditon[inx_best]);
				midimapping[k][2] = Utilities.midi2Frequency(k);
			}
		}
		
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
				midimapping[k][0] = (double)inx_best;
				// Cent-Verschiebung in Halbtoenen
				midimapping[k][1] = Utilities.midi2Frequency(miditon[inx_best]+diff_cent*0.01f);
				midimapping[k][2] = Utilities.midi2Frequency(k);
			}
		}

		
		int INDEX=0;
		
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
				// Slot layout: 0 sample index or -1 when free, 1 fractional read position, 2
				// position step per output sample, 3 stop position, 4 fade-out start, 5 left gain,
				// 6 right gain, 7 MIDI note (set by play only).
				if( active[i][0] >= 0){
					double[] act = active[i];
					
					// Fade-out
					double fade=1.0d;
					// Gain falls linearly from 1 at position act[4] to 0 at act[3].
					if( act[1] >= act[4]){
						fade = 1.0d-(act[1]-act[4])/(act[3]-act[4]);
					}

					// Linear interpolation between neighbouring samples; position 10.25 gives 0.75
					// of sample 10 plus 0.25 of sample 11.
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
					act[1] += act[2];

					// The slot is freed only after its last sample has been mixed, so a voice
					// plays up to its stop position.
					if( active[i][1] >= active[i][3] ){
						active[i][0] = -1;
					}
				}
			}
			for(int i=0; i < channel.length; i++){
				// Volume indices wrap modulo the channel count, so any offset stays in range.
				channel[i] = volume[(i+mapping_left)%volume.length]*left + volume[(i+mapping_right)%volume.length]*right ;
			}
		}
		
		public int getMidimin() {
			return midimin;
		}

		public int getMidimax() {
			return midimax;
		}

		public void setMidimin(int midimin) {
			this.midimin = midimin;
		}

		public void setMidimax(int midimax) {
			this.midimax = midimax;
		}

		/**
		 * Marks the slot active with centred gains 1.0 and does not touch the stored MIDI note.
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
		
		public void play(int midi){
			// Takes the first free slot; when all poly_max slots are busy the note is dropped
			// without notice. midi must lie in 0..127.
			for( int i=0; i < active.length; i++){
				if( active[i][0] == -1){
					active[i][1] = 0.0d;
					// Pitch ratio target/sample frequency; note 72 on a sample recorded at 60
					// gives 2.0, so the sample is read twice as fast.
					active[i][2] = midimapping[midi][2]/midimapping[midi][1];
					// Ending at length-2 keeps Math.ceil of the read position inside the sample
					// array during step.
					active[i][3] = ton[(int)midimapping[midi][0]][0].length-2;
					active[i][4] = active[i][3];
					// The sample index is written last, so the slot is marked in use only after
					// its other fields are filled in.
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
		
		public void stop(int fade_out_ms){
			// Milliseconds to samples; 100 ms at 44100 Hz gives 4410 samples.
			double fade_out_samples = (double)sample_rate*fade_out_ms/1000.0;
			for( int i=0; i < active.length; i++){
				if( active[i][0] >= 0){ 
					// Only shortens voices; one with fewer samples left than the fade keeps its
					// own end. The fade starts at the current position.
					if( active[i][3] - active[i][1] > fade_out_samples ){
						active[i][3] = active[i][1] + fade_out_samples -1;
						active[i][4] = active[i][1];
					}
				}
			}
		}
		
		public void stop(int fade_out_ms, int midi){
			double fade_out_samples = (double)sample_rate*fade_out_ms/1000.0;
			for( int i=0; i < active.length; i++){
				// Matches the note stored by play; setActive leaves slot 7 at its previous value.
				if( active[i][7] == midi && active[i][0] >= 0){ 
					if( active[i][3] - active[i][1] > fade_out_samples ){
						active[i][3] = active[i][1] + fade_out_samples -1;
						active[i][4] = active[i][1];
					}
				}
			}
		}
	}
	

	boolean UPDATE = false;
	boolean MUTE = false;
	int HOTSPOTM=0;
	long TTTT = System.currentTimeMillis();

	int XXX=0,III=0;
	String IP=null;
	boolean PERFORM = false;
	boolean SELFTEST = false;
	
	UDP udp = null;
	String IPADDRESS = "localhost";
	int PORT = 6100;
	
	boolean MIDI = false;
	boolean MAINTENANCE = true;
	
	Dump dump;
	
	Seq seq;

	String ANLEITUNG = "MANDALA MUSIC © copyright 2025 by Jane Doe\n Touch the screen to keep this page longer.\n The aim is to create square frames consisting of\nperiodic number sequences.\n Periodic number sequences are, for example: 1212\n234234234234 11261126 and so on.\n It makes sense to use parts of existing frames to save space.\nPressing three times NEXT shows an example.\n NEXT switches between 10 memory locations for mandalas\nof different sizes. \n These can be deleted with CLEAR, saved with SAVE and\nloaded with LOAD.\n BACK deletes the last completed frame.\n UPDATE changes the current figure to music\n MUTE stops sound, hotspotM send Midi to hotspot\nVIEW changes the display type: numbers, symbols,\npiano roll, mandala. \n Lower wheel: Tempo of the music, upper wheel: Factor when\ntransferring the frames to midi tones.\n Colored wheel: Selection of the digit to be entered.\n VOICES: Number of voices (1..4).\nsee also: mandala-music.example/mandala-music.example/25_UbiMus/02_Mandala_Music\n";
	
	int MAX_POLYPHONY = 20;
	int SUSTAIN = 0;
	/**
	 * With SUSTAIN 0 this is (0+10)*10 = 100 ms.
	 */
	int FADE_OUT_MS = (SUSTAIN+10)*10;	
	int VOICE0 = 3;
	int VOICE1 = 0;
	int VELMAX = 40;
	int MAXTONES = 6;
	int MAX_STIMMEN = 4;
	int PERCENT_MAX = 200*10;
	/**
	 * Same as PERCENT_MAX, 200*10 = 2000.
	 */
	int PRANGE_MAX = PERCENT_MAX; 
	String PREFIX = "";
	int[] param = {0, 12, 0, 0, 0, 0, 0,0, 100, 60, 15, 0 };
	int MIDIMIN=24, MIDIMAX=108, MODE=0, INX=0;
	/**
	 * Sizes come in pairs, so frametools gets 10/2 = 5 entries.
	 */
	int[] msize = {	12, 12, 18, 18, 24, 24, 30, 30, 36, 36 };
	int MSIZE = msize[0];
	/**
	 * Sized from the first entry, 12 x 12, until another size is chosen.
	 */
	int[][] mandala = new int[MSIZE][MSIZE];
	float TEXTSIZE = 4, TEXTSIZE2 = 4, TEXTSIZE3 = 4; 
	Mandala MANDALA ;
	int STARTING_NUMBER = 0;
	int[][] COL = 		{ {32,32,32}, {240,240,240}, {64,64,255}, {255,0,0}, {100,100,200}, {0,255,0}, {255,0,255}, {255,255,0}, {155,155,255}, {200,100,100} };
	RingSelect ringselectnumber; 
	Symbol symbol = new Symbol();
	RingSlider sliderPERCENT, sliderBPM, sliderPDRIVE;
	
	ArrayList<int[]> frames = new ArrayList<int[]>();
	ArrayList<int[]> history = new ArrayList<int[]>();
	FrameTools[] frametools = new FrameTools[msize.length/2];
	FrameTools FRAMETOOLS;
	Score score = new Score(); 
	
	Player player;

	/**
	 * Four ranges, the same count as MAX_STIMMEN.
	 */
	int[] midimin = {64, 53, 36, 36};
	int[] midimax = {93, 84, 60, 60};

//	Erste Ebene der kombinatorischen Möglichkeiten	
//	             1,   2,   3,   4,   5,   6,   7,   8,   9,  10,  11,  12,  13,   14,   15
	int[][] KOMBI ={ {1,0,0,0},{0,2,0,0},{0,0,3,0},{0,0,0,4},{1,2,0,0},{1,0,3,0},{1,0,0,4},{0,2,3,0},{0,2,0,4},{0,0,3,4},{1,2,3,0},{1,2,0,4},{1,0,3,4},{0,2,3,4},{1,2,3,4}}; 

	
}
