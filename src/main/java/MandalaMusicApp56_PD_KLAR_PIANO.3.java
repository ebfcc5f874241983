import java.util.ArrayList;

import processing.core.PApplet;

public class MandalaMusicApp56_PD_KLAR_PIANO extends PApplet {

//// DIRECTORIES /////////////////////////////////////////////////////////////////////////////////////////////
  String PREFIX = ""; // "" or "data/";
  /*
   If you want to put the files directly into the sketch-directory,
   you should use PREFIX="".
   If you want to put the files in a separate directory "data" 
   in the sketch-directory, you should use PREFIX="data/".
   */

//// PARAMETER-LIST ///////////////////////////////////////////////////////////////////////////////////////////
  int[] param;
  int[] msize;
  int MSIZE;
  ArrayList<int[]> frames;
  ArrayList<int[]> history;

  public class Example1 {
    int[][] m;
    int[] param;
    int[][] frames;
    int[][] history;
    public Example1() {
      // This is an 18x18 mandala of digit values. Example1 param[1] is set to 18 to match.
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
      param = new int[]{
        0
        , 18, 0, 0, 0, 1, 1, 2, 550, 126, 14, 0
      };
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
      // Each history entry has four fields, the layout saveHistory writes.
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
     * coord[nr] is the ordered border ring of frame nr, as {row, column} pairs.
     */
    int[][][] coord; // coordinates of all possible frames filled with notes

    // compute all possible frames(size>=2) in a field of size MSIZExMSIZE
    FrameTools(int MSIZE) {
      // find the right number of entries
      int count=0;
      // This first pass only counts, so that coord can be sized exactly. A frame of size u fits at
      // (i,k) only while i+u and k+u stay within MSIZE. For MSIZE 18 this gives 17²+16²+...+1² =
      // 1785 frames.
      for (int i=0; i<MSIZE; i++) for (int k=0; k<MSIZE; k++) for (int u=2; u<=MSIZE; u++) if (i+u<=MSIZE && k+u<=MSIZE) count++;
      coord = new int[count][][];
      count=0;
      for (int i=0; i<MSIZE; i++) for (int k=0; k<MSIZE; k++) for (int u=2; u<=MSIZE; u++) if (i+u<=MSIZE && k+u<=MSIZE) {
        // A square of side u has 4*(u-1) border cells: 4 for u=2 and 68 for u=18.
        int ccount = (u-1)*4;
        coord[count] = new int[ccount][2];
        int inx=0;
        int ii=i, kk=k;
        // The four walks go around the border as one ring and visit each corner once. They run
        // down the first index, across the second, then back along both. For u=2 at (0,0) the ring
        // is (0,0),(1,0),(1,1),(0,1). The rhythm check depends on this ring order.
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
      // nr must be a valid index into coord. Only the border cells change, not the inside of the
      // square.
      int[][] c = coord[nr];
      for (int i=0; i<c.length; i++) {
        m[c[i][0]][c[i][1]] = v;
      }
    }

    // check a given frame for rhythm: the values repeat with a period that divides the frame length
    public boolean isCorrectRhythmicFrame(   int[][] c, int[][] m) {
      // Only periods from 2 to half the ring length that divide the length are tried, and
      // comparison wraps around the ring. A ring of 8 cells tests periods 2 and 4. A ring of 4
      // (size 2) tests only period 2, so opposite cells must match. A frame of one repeated value
      // passes at period 2.
      for (int period=2; period<=c.length/2; period++) if (c.length%period==0) {
        boolean okay = true;
        for (int i=0; i<c.length; i++) {
          if (m[c[i][0]][c[i][1]] != m[c[(i+period)%c.length][0]][c[(i+period)%c.length][1]]) okay = false;
        }
        if (okay) return true;
      }
      return false;
    }

    /**
     * A 0 marks an empty cell, so a frame with any 0 is not finished.
     */
    public boolean frameIncludesZeros(int[][] c, int[][] m) {
      for (int i=0; i<c.length; i++) {
        if (m[c[i][0]][c[i][1]]==0) return true;
      }
      return false;
    }

    // *** NEW FRAMES FINISHED COMPLETELY ?  ***
    public boolean newFramesFinished(int ii, int kk, int value, int[][] m, ArrayList<int[]> frames) { // check all possible frames around ii,kk for rhythm and if frame currently has no zeros and append the frame-data in frames[]
      // Every frame whose border passes through (ii,kk) is tested. Each finished and rhythmic
      // frame is appended to frames, and the method returns whether at least one was appended.
      boolean NEWFRAMESFINISHED = false;
      for (int nr=0; nr<coord.length; nr++) {
        for (int i=0; i<coord[nr].length; i++) {
          if (ii==coord[nr][i][0] && kk==coord[nr][i][1]) { // check all frames around ii,kk
            // The candidate value is only placed here for the check. The caller's matrix is meant
            // to hold its old value once this call returns.
            int h = m[ii][kk]; // backup m[ii,kk]
            m[ii][kk] = value; // put temporarily value on m[ii,kk]
            boolean hasZeros = frameIncludesZeros(coord[nr], m);
            if (!hasZeros) { // if frame has no zeros, so it is completely filled
              boolean correct = isCorrectRhythmicFrame(coord[nr], m);
              m[ii][kk]=h; // restore m[ii,kk]
              if (correct) {
                NEWFRAMESFINISHED=true;
                // The record is {start row, start column, size}. The size comes back from the ring
                // length as 1+length/4, so 12 cells give size 4. The same shape is read by
                // saveFrames and stored in Example1.frames.
                frames.add(new int[]{coord[nr][0][0], coord[nr][0][1], 1+coord[nr].length/4});
              }
            }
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
  public int gradusSuivitatis(int valA, int valB) { // interval complexity from the prime factors 2,3,5,7 of the reduced ratio valA:valB
    // A ratio with 1 on either side scores 0 at once, so 1:3 gives 0.
    if (valA==1) return 0;
    if (valB==1) return 0;
    // The common factors are removed first, so the score depends only on the reduced ratio.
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
    // Counts of 2, 3, 5 and 7 in both reduced parts. Any other prime factors are ignored.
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

    // The weights are 1 per factor 2, 2 per 3, 4 per 5 and 6 per 7. For 4:6 the ratio reduces to
    // 2:3, which gives 1+2 = 3.
    return  1*p+2*q+4*r+6*s;
  }

  // *** IS EMPTY ?  ***
  // check if all cells in mandala are zeros
  public boolean isEmpty(int[][] m) {
    // Empty means that every cell is 0. A matrix with no rows also counts as empty.
    for (int i=0; i<m.length; i++) for (int k=0; k<m[i].length; k++) if (m[i][k]!=0) return false;
    return true;
  }

  // *** TIMETICKER  ***
  public int seconds() { // time in seconds since 1.1.1970
    return 0xFFFFFFFF & (int)(System.currentTimeMillis()/1000);
  }

  // *** MIDI  ***
  public char value2hex(int x) { // 0..15 -> '0'..'F'
    if (x<10) return (char)((int)'0'+x);
    else return (char)((int)'A'+x-10);
  }

  public String int2hex(int x) { // 0..255 -> "00".."FF"
    // Values outside 0..255 are written as "00". value2hex itself expects 0..15.
    if (x<0 || x>255) return "00";
    else return ""+value2hex(x/16)+value2hex(x%16);
  }  

  public String noteOn2txt(int channel, int midi, int velocity) { // (0..15, 0..127, 127)
    return  ""+int2hex(0x8C+channel)+int2hex(midi)+int2hex(velocity);
  }

  public String noteOff2txt(int channel, int midi, int velocity) { // (0..15, 0..127, 127)
    return  ""+int2hex(0xA0+channel)+int2hex(midi)+int2hex(velocity);
  }

  public String sustain2txt(int channel, int sustain) { // (0..15, 0..127) 
    return  ""+int2hex(0x14+channel)+int2hex(0x41)+int2hex(sustain);
  }

////////////////// FILE-TOOLS  ////////////////////////////////////////////////////////////////////////////////
  
  // *** MANDALA-VALUES  ***
  public int[][] loadMandala(int nr) {
    return loadMandala("mandala"+nr+".txt");
  }

  public int[][] loadMandala(String name) { 
    // PREFIX is placed before every file name that is loaded or saved.
    String[] s = loadStrings(PREFIX+name);
    if (s==null) return null;
    if (s.length==0) return null;
    // The line count must equal the first line's length. Any other shape loads as null.
    if (s.length!=s[0].length()) return null; // only quadratic mandalas allowed
    int[][] m = new int[s.length][s[0].length()];
    // Each character becomes its distance from '0', so digits load as 0..9. Only the first line's
    // length is compared with the row count.
    for (int i=0; i<m.length; i++) for (int k=0; k<m[i].length; k++) m[i][k] = (int)(s[i].charAt(k))-48;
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
    if (name==null ||m ==null || m.length==0 || m.length!=m[0].length) return;
    String[] s=new String[m.length];
    String[] s2=new String[m.length+2];
    for (int i=0; i<s.length; i++) {
      s[i]="";
      s2[i+1]="";
      for (int k=0; k<m[i].length; k++) {
        // Only the last decimal digit of each cell is written, so only values 0..9 survive a save
        // and reload.
        s[i]+=(char)(48+m[i][k]%10);
        s2[i+1]+=(char)(48+m[i][k]%10);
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
    // Values are read through double, so "12.0" loads as 12. Fractions are truncated toward zero.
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
    // A missing or too-short file gives an empty list, never null.
    if (sf==null || sf.length<3) return new ArrayList<int[]>();
    // Trailing lines that do not make up a full triple are dropped. With 7 lines, two frames are
    // read.
    int anz=(sf.length/3)*3;
    for (int i=0; i<anz; i+=3) {
      f.add(new int[]{s2i(sf[i+0]), s2i(sf[i+1]), s2i(sf[i+2])});
    }
    return f;
  }

  public ArrayList<int[]> loadHistory(int nr) {
    ArrayList<int[]> h= new ArrayList<int[]>();
    String[] sh=loadStrings(PREFIX+"history"+nr+".txt");
    // Each history entry takes four lines. Fewer than four lines give an empty list.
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
    int[] paraminit = new int[]{
      0
      , 12, 0, 0, 0, 1, 0, 0, 100, 60, 4, 0
    };
    // This overwrites every mandala, paramlist, history and frames file, one per entry of msize.
    // Number 3 gets the Example1 data.
    for (int nr=msize.length-1; nr>=0; nr--) {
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
        // paraminit is shared and changed on every pass. It is saved right after being changed, so
        // each file gets its own size and number.
        paraminit[1] = msize[nr]; // set right msize
        paraminit[7]=nr;
        saveParamlist(nr, paraminit);
        saveMandala(nr, new int[msize[nr]][msize[nr]]);
        saveStrings(PREFIX+"history"+nr+".txt", new String[]{});
        saveStrings(PREFIX+"frames"+nr+".txt", new String[]{});
      }
    }
  }
}
