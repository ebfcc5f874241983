import hypermedia.net.UDP;

import java.util.ArrayList;

import processing.core.PApplet;

public class MandalaMusicApp56_PD_KLAR_PIANO extends processing.core.PApplet {

	/* UDP */
	UDP udp = null;
	/* sender address of the last received message, set inside receive() */
	String IPADDRESS = "localhost";

	Dump dump;
	String PREFIX = "";

	int[] param;

	int INX;
	int[] msize;
	int MSIZE;

	
	int[][] mandala;

	float TEXTSIZE3;

	/* mandala class instance */
	Mandala MANDALA;

	RingSelect ringselectnumber;
	RingSlider sliderPERCENT, sliderBPM, sliderPDRIVE;

	// variables for frames related musical informations
	// frames includes midi values of frames
	// history includes all framesof one history
	ArrayList<int[]> frames, history;
	
	
	// frametools class instance
	FrameTools[] frametools;
	FrameTools FRAMETOOLS;

	/* player class instance */
	Player player;

	Button[] button;

	int[][] KOMBI;

	boolean UPDATE;
	boolean MUTE;

	int HOTSPOTM;

	boolean PERFORM;
	boolean SELFTEST;

	/**
	 * The keyPressed function is used for keyboard control of the mandala app,
	 * also called by the buttons.
	 * # init, + dump, 0-9 ring number, a-j load mandala, k print listing, l load,
	 * m mute, n/p recording off/on, q voices, r save score, s save, u hotspot,
	 * v param[6], w auto update, x erase, y next mandala, z erase last frame
	 */
	public void keyPressed(char key) {
		switch (key) {

		// update, calls initAll()
		case '#':
			initAll();

			if (UPDATE)
				update();
			break;

		// save
		// call saveMandala(), saveParamlist(), saveFrames(), saveHistory()
		case 's':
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
			// Selecting the mandala that is already loaded does nothing. The loaded param list
			// then has its index and size overwritten from the key and msize.
			if (param[7] != key - 'a') {
				param = loadParamlist(key - 'a');
				param[7] = key - 'a';
				MSIZE = msize[param[7]];
				param[1] = MSIZE;
				mandala = loadMandala(param[7]);
				MANDALA.set(mandala);
				sliderPERCENT.set(param[8]);
				sliderBPM.set(param[9]);
				sliderPDRIVE.set(param[11]);
				history = loadHistory(param[7]);
				frames = loadFrames(param[7]);
				// Two mandalas share one FrameTools: 0 and 1 use entry 0, and 8 and 9 use entry 4.
				FRAMETOOLS = frametools[param[7]/2];
				button[5].label = ("NEXT:"+param[7]);
				if (UPDATE)
					update();
			}
			break;

		//load next mandala
		case 'y':
			int NUM=param[7];

			NUM++;
			// Wraps from mandala 9 back to 0; the letter case does the loading.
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
				INX = (key - '0');
				ringselectnumber.set(INX);
				break;

			case 'p':
				player.READY_FOR_RECORDING = true;
				break;

			case 'n':
				player.READY_FOR_RECORDING = false;
				break;



			case 'q':
				int NUMV = param[10];
				NUMV++;
				// Wraps the voice combination index. The label shows the voice number for each
				// nonzero column, e.g. {1,0,1,0} gives "VOICE1.3.".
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
				button[9].label=("VOICE"+KOMB);

				break;



			case 'r':
				player.saveScore();
				break;

				// hotspot
			case 'u':
				// HOTSPOTM is 0 when off, 1 when listening on port 6000 and -1 after a failed
				// start. Any nonzero value takes the off branch, so pressing again after a failure
				// resets it to 0.
				if (HOTSPOTM == 0) {
					try {
						// Closes a leftover socket before binding the port again.
						if (udp != null)
							udp.close();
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
						HOTSPOTM = -1;
						button[2].setColor(255, 0, 0);
					}
				} else {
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
				// Prints the state as Java array literals that can be pasted back into source.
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
				UPDATE=!UPDATE;
				if (UPDATE) {
					update();
					button[1].setColor(50, 255, 50);
				} else
					button[1].setColor(127, 127, 127);
				
				break;

				// cycle param[6] through 0, 1, 2, 3
			case 'v':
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
			if (frames.size()>0) {
				int i = frames.get(frames.size()-1)[0];
				int k = frames.get(frames.size()-1)[1];
				int u = frames.get(frames.size()-1)[2];

				int ii=i;
				int kk=k;
				// Walks the border of the last frame's square, of side u from corner (i,k), in
				// four legs. For example, i=2, k=4, u=3 visits (2,4),(3,4), then (4,4),(4,5), then
				// (4,6),(3,6), then (2,6),(2,5). That is each of the 4*(u-1) border cells once.
				// With u=1 no leg runs and only the frame entry is removed.
				for (ii = i; ii < i + u - 1; ii++) {
					// A cell is cleared only where isPartOfFrame returns false for it.
					if (false == isPartOfFrame(ii, kk)) {
						MANDALA.m[ii][kk] = 0;
						mandala[ii][kk] = 0;
						for (int v=0; v<history.size(); v++) {
							if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
								// Only the first matching history entry for the cell is removed.
								// The break also ends the loop before the shifted indices are
								// read.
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

				frames.remove(frames.size()-1);

				if (UPDATE)
					update();
			}
			break;
		}
	}

	
	
	
	/* receive from PureData */
	public void receive( byte[] data, String ip, int port ) {	// <-- extended handler

		// The bytes are decoded with the platform default charset.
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
			// Reads height when the button is built, so buttons must be created after the window
			// size is set.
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
			// Buttons sit in a column right of x = height, height/6 wide and height/12 tall, so
			// rows 0 to 11 fill the window height.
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
			if (x > height+XOFFSET &&
					x < height+XOFFSET+ height/6.0f &&
					y > 0 +(float)inx*height/12 &&
					y < 0 + (float)inx*height/12+ height/12.0f ) {
				// keyPressed runs before PRESSED is set. The bounds are strict, so a click exactly
				// on an edge is ignored.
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
			while (true) {
				// keep thread alive
				delay(10);
				// Sending needs both flags. perform() sets PERFORM but clears SELFTEST, so the
				// files go out only once SELFTEST is also set. Both flags are reset afterwards, so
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
				println("name: "+name+" s.length="+s.length);

				// send lines
				for (int i=0; i<s.length; i++) {
					println(i+".: "+s[i]);
					sendLine(s[i]);
				}

				// send new File
				println("name: "+name);

				// The file name follows its lines. A file that cannot be loaded sends neither
				// lines nor name.
				sendLine(name);

			}
		}

		public void selftest() {

		}
	}
	
	/**
	 * Class EMO includes tools to analyse pitches.
	 */
	public class EMO {

		/**
		 * This is the frequency of step 0: 13.75 * 2^(-9/12) is about 8.18 Hz. With emo=12, step
		 * 69 gives 440 Hz and step 57 gives 220 Hz; emo is the number of steps per octave.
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

		public double m2f(int m, int emo) {
			return f0 * Math.pow(2.0, (double)m/emo);
		}

		public double df2m(double f, int emo) {
			return emo * Math.log(f/f0)/log2;
		}

		public int f2m(double f, int emo) {
			return (int)Math.round(df2m(f,emo));
		}
		
		public int[] analyseBase(int B, int percent) {
			// With 36 steps per octave, semitone u maps to bin 3u, so 384 bins cover semitones 0
			// to 127. Divisors whose step falls outside the bins are counted as unbrauchbar.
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
			// stat[k] counts the semitones u from 53 to 86 whose bin u*3+k got at least one hit,
			// so each count is at most 34.
			for (int u=53; u<=86; u++) {
				if (m[u*3+0] > 0)
					stat[0]++;
				if (m[u*3+1] > 0)
					stat[1]++;
				if (m[u*3+2] > 0)
					stat[2]++;
			}
			print("B="+B+" -1:"+stat[0]+" 0:"+stat[1]+" +1:"+stat[2]+" unbrauchbar:"+unbrauchbar+" sum="+(stat[0]+stat[1]+stat[2]));

			return stat;
		}

		public int bestPercent(int B) {
			int best=0;
			int p=0;
			int[] bst=new int[3];
			// Tries every percent from 1 to 600 and keeps the first one with the highest stat[1].
			// Ties keep the lower percent, and 0 is returned if stat[1] never exceeds 0.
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
}
