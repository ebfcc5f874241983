import java.util.ArrayList;

import processing.core.PApplet;

/**
 * MandalaMusicApp56_PD_KLAR_PIANO – Mandala colouring.
 *
 * The Mandala grid is coloured frame by frame and can be viewed from four rotations simultaneously.
 */
public class MandalaMusicApp56_PD_KLAR_PIANO extends PApplet {

	int INX;
	
	int[][] mandala;
	
	int[][] COL;
	
	ArrayList<int[]> frames;
	
	ArrayList<int[]> history;
	
	boolean UPDATE;

	public class Mandala {
		
	
		public Mandala(int[][] m) {
			symbol = new Symbol();
			TEXTSIZE = 4;
			// copy
			this.m = new int[m.length][m[0].length];
			// This is a deep copy, so later changes to the caller's array leave this one
			// unchanged. The column count comes from row 0, so longer rows would overflow.
			for (int i = 0; i < m.length; i++) {
				for (int k = 0; k < m[i].length; k++) {
					this.m[i][k] = m[i][k];
				}
			}
		}
		
		//Change Methode
		
		// Prüft, ob (iny, inx) auf einer der vier Kanten eines existierenden Frames liegt
		public boolean changesExistingFrame(int iny, int inx, int INX, ArrayList<int[]> frames) {
			
		// This uses the same border walk as colorExistsInFrame and returns true as soon as the
		// cell is on the border of any frame. Interior cells and size-1 frames never match.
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
		 * Frames are {row, col, size}. The loops walk the border in this order: left column down,
		 * bottom row right, right column up, top row left. Each loop stops one short, so every
		 * corner is visited exactly once. Size 3 at (0,0) gives 8 cells, and size 1 gives none.
		 * The frame must lie inside m.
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
		 * This is true only if the cell is on a frame border that already holds INX somewhere.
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
			// Every border cell holding INY becomes INX in both m and mandala. Every history entry
			// at that position gets the new colour in slot 2, not only the first match. Other
			// colours on the border stay.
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
		 * A cell appears at most once on a frame's border, so each frame containing it is
		 * recoloured once. A cell shared by overlapping frames recolours all of them.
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
			
		
		
		
		/**
		 * This compares against the outer mandala array, not the copy m.
		 */
		public boolean isTrivial(int iny, int inx, int Hue) {
			if (mandala[iny][inx]==Hue) {return true;}
			else {return false;
			}
		}
		
		public void clear() {
			for(int i=0;i<m.length;i++) for(int k=0;k<m[i].length;k++) m[i][k]=0;
			if (UPDATE) update();
		}
		public void set(int i, int k, int v) {
			m[i][k] = v;
			if (UPDATE) update();
		}
		/**
		 * The existing array is reused when sizes match, so an array obtained from get() sees the
		 * new values. It is replaced only on a size change.
		 */
		public void set(int[][] m) {
			// copy
			if (m.length!=this.m.length || m[0].length!=this.m[0].length) {
				this.m = new int[m.length][m[0].length];
			}
			for (int i = 0; i < m.length; i++) {
				for (int k = 0; k < m[i].length; k++) {
					this.m[i][k] = m[i][k];
				}
			}
			if (UPDATE) update();
		}
		/**
		 * This returns the internal array itself, and writes through it do not call update().
		 */
		public int[][] get() { return m; }
		
		int[][] m; // hue
		
		
		Symbol symbol;
		
		float TEXTSIZE = 4;
		
		// 1 numbers
		
		public void drawNumbers() {
			// get TEXTSIZE
			TEXTSIZE = 4;
			float d = (float)height/(float)m.length;
			textSize(TEXTSIZE);
			// The size grows and then shrinks in 0.25 steps until "#" is at most 80% of a cell.
			// For example, height 800 with 20 rows gives d = 40, so "#" ends at no more than 32 px
			// wide.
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
					// v must be a valid row of COL.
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
			// The square of side height/√2 is split into four quadrants of side height/(2√2), and
			// each quadrant holds the whole grid. For example, height 800 and 20 rows give a
			// quadrant of about 282.8 px and d of about 14.1. Zero cells are skipped.
			float d = (float)height/(float)(2*sqrt(2)*m.length);
			float xx = width/2 - (float)height/(2*sqrt(2));
			float yy = height/2 - (float)height/(2*sqrt(2));
			
			fill(255);
			noStroke();
			textSize(TEXTSIZE);
			for (int i=0;i<m.length;i++) {
				for (int k=0;k<m[i].length;k++) {
					if (m[i][k]>0) symbol.draw2(m[i][k], xx+k*d+d*0.5f, yy+i*d+d*0.5f, d, 0, COL[m[i][k]]);
				}
			}
		}
		
		// 3.2 symbols angles 2
		
		public void drawSymbols2() {
			float d = (float)height/(float)(2*sqrt(2)*m.length);
			float xx = width/2;
			float yy = height/2 - (float)height/(2*sqrt(2));
			
			fill(255);
			noStroke();
			textSize(TEXTSIZE);
			for (int i=0;i<m.length;i++) {
				for (int k=0;k<m[i].length;k++) {
					// The columns are reversed, so this quadrant mirrors the first one left to
					// right.
					if (m[i][m[i].length-1-k]>0) symbol.draw2(m[i][m[i].length-1-k], xx+k*d+d*0.5f, yy+i*d+d*0.5f, d, 0, COL[m[i][m[i].length-1-k]]);
				}
			}
		}
		
		// 3.3 symbols angles 3
		
		public void drawSymbols3() {
			float d = (float)height/(float)(2*sqrt(2)*m.length);
			float xx = width/2 - (float)height/(2*sqrt(2));
			float yy = height/2;
			
			fill(255);
			noStroke();
			textSize(TEXTSIZE);
			for (int i=0;i<m.length;i++) {
				for (int k=0;k<m[i].length;k++) {
					// The rows are reversed, so this quadrant mirrors the first one top to bottom.
					if (m[m.length-1-i][k]>0) symbol.draw2(m[m.length-1-i][k], xx+k*d+d*0.5f, yy+i*d+d*0.5f, d, 0, COL[m[m.length-1-i][k]]);
				}
			}
		}
		
		// 3.4 symbols angles 4
		
		public void drawSymbols4() {
			float d = (float)height/(float)(2*sqrt(2)*m.length);
			float xx = width/2;
			float yy = height/2;
			
			fill(255);
			noStroke();
			textSize(TEXTSIZE);
			for (int i=0;i<m.length;i++) {
				for (int k=0;k<m[i].length;k++) {
					// Both rows and columns are reversed, which is a half turn of the first
					// quadrant.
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
			// The angles are multiples of π/4, so each arc is a quarter turn ending at the
			// square's corners. DREHUNG turns all the arcs by half a turn.
			arc(width/2,height/2,height,height, 3.926991f+DREHUNG, 5.4977875f+DREHUNG);
			fill(85,0,0);
			arc(width/2,height/2,height,height, 5.4977875f+DREHUNG, 7.0685835f+DREHUNG);
			fill(85,85,0);
			arc(width/2,height/2,height,height, 0.7853981f+DREHUNG, 2.3561945f+DREHUNG);
			
			// square
			fill(10,30,10,130);
			// The corners lie on the circle, since half the diagonal is height/2. Alpha 130 lets
			// the arcs show through, and the symbols are drawn on top afterwards.
			rect(width/2-(float)height/(2.0f*sqrt(2f)),height/2-(float)height/(2.0f*sqrt(2f)),(float)height/sqrt(2f),(float)height/sqrt(2f));
			
			// symbols
			drawSymbols1();
			drawSymbols2();
			drawSymbols3();
			drawSymbols4();
			
		}

	}

}
