import java.util.ArrayList;

import processchains.Channel2Buffer;
import processchains.ChannelMapper;
import processchains.Instruments2Channel;
import processchains.Soundcard;

import processing.core.PApplet;

public class MandalaMusicApp56_PD_KLAR_PIANO extends PApplet
{
   // App zum Komponieren von klassischen (Klavier-) Musikstuecken

   int[] midimin = new int[]{64, 53, 36, 36};
   int[] midimax = new int[]{93, 84, 60, 60};

   int MAX_POLYPHONY = 20;
   int FADE_OUT_MS = (SUSTAIN+10)*10;
   int MAX_STIMMEN = 4;
   int PERCENT_MAX = 2000;

   int[] param;

   float TEXTSIZE2;

   ArrayList<int[]>frames;
   boolean UPDATE;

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
         // Segments are drawn in reverse angle order. Processing's arc angles run clockwise on
         // screen, while mousePressed measures the angle counter-clockwise. Segment i therefore
         // spans i*dphi to (i+1)*dphi in the click angle. cols needs one row per symbol.
         float dphi = TWO_PI/symbols.length();
         for (int i = 0;i < symbols.length();i++)
         {
            fill(cols[i][0],cols[i][1],cols[i][2]);
            arc(x,y,r*2,r*2,dphi*(symbols.length()-1-i),dphi*(symbols.length()-i));
         }
         fill(0);ellipse(x,y,r,r);
      }
      
      public void mousePressed(float mx,float my)
      {
         float dist = sqrt((mx-x)*(mx-x)+(my-y)*(my-y));
         // Only clicks on the coloured ring count, not on the inner black disk of radius r/2.
         if (dist>=0.5f*r && dist<=r)
         {
            float vx=(mx-x)/dist;
            float vy=(my-y)/dist;
            // acos gives 0..PI. Negating it when the point is below the centre, then wrapping,
            // yields 0..TWO_PI counter-clockwise.
            float phi = acos(vx);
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
         // The value maps linearly to a clockwise angle from the +x axis. For example VMIN 0, VMAX
         // 2000, VALUE 500 gives a quarter turn, with the knob pointing down.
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
         // Dragging only starts when the press is within 0.3*r of the red knob.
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
            // The value is only passed on to update() on release, and only while UPDATE is set.
            if (UPDATE)
            {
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
               // Here the angle is clockwise like in draw(). Crossing the +x axis therefore jumps
               // the value between VMAX and VMIN.
               if (y2<0) phi=-phi;
               while (phi>TWO_PI){phi-=TWO_PI;}
               while (phi<0){phi+=TWO_PI;}
               VALUE = VMIN + (VMAX-VMIN)*phi/TWO_PI;
            }
         }
      }
   }
  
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
   * Each frame {i, k, u} selects a u×u square of m with its corner at m[i][k]. Its border is read
   * into one sequence of 4*(u-1) values, going along each side in turn without repeating a corner.
   * For example u=3 gives 8 values; u=1 gives an empty sequence.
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
    	
       // Arrays are reused when their length still fits, so values from an earlier call stay
       // wherever this pass writes nothing.
       if (sequences[FRAME] == null)
       {
          sequences[FRAME] = new int[(u-1)*4];
       }else if (sequences[FRAME].length != (u-1)*4)
       {
          sequences[FRAME] = new int[(u-1)*4];
       }
       
      int[]SEQ = sequences[FRAME];
      int inx = 0;
      // If the square reaches outside m, the error is printed and the rest of this frame's
      // sequence keeps its old values (zeros if new).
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
  * Least common multiple, found by counting up from the larger value. Both values must be
  * positive, because a zero makes x%a throw ArithmeticException. For example kgv(8,12) steps from
  * 12 up to 24.
  */
 public int kgv(int a, int b)
 {
  if (a>b){int h=a;a=b;b=h;}
  int x=b;
  while (x%a!=0 || x%b!=0){x++;}
  return x;
 }

/**
 * Row i starts at sequence i and walks all sequences cyclically. Each sequence repeats until it
 * fills the kgv of its own length and the next one's length. Every row covers the same pairs, so
 * all rows have length s. For example, lengths 8, 12 and 4 give 24+12+8 = 44.
 */
public void updateFreqScore()
{

  int s = 0;
  for (int i = 0;i < sequences.length; i++ )
  {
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

   /**
    * Fills the score one column k at a time. percent is carried over to later columns, so a
    * correction chosen at one column becomes the start for the next. Nothing is written unless
    * freqscore has at least 3 rows.
    */
   public void updateMidiScore(int percent, int []midimin, int[]midimax)
   {
     
     
     int PERCENT = percent;
     int pakt=percent;
     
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
          // Auto fixing: param[11] is the search radius around percent, clamped to 0..PERCENT_MAX.
          // Each candidate q gives one row of pmidi, with one pitch per voice.
          if (param[11]>0)
          {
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
              int a = freqscore[(0+i)][k];
              int b = freqscore[(1+i)%freqscore.length][k];
              int c = freqscore[(2+i)%freqscore.length][k];
              // The frequency is the product of three neighbouring rows times the percent, divided
              // by 100. For example 2*3*4 at 100 gives 24.0.
              int f = a*b*c*q;
              double df = (f*(double)(1/100.0f));
              int midi=emo.f2m(df,12);
              // 0 means no note, either because the pitch is outside the voice range or because a
              // lower voice already has it.
              if (i<3 && (midi < midimin[i] || midi > midimax[i])){midi=0;}
              
              for (int iii = 0;iii < i; iii++ )
              {
                if (midiscore[iii][k] == midi){midi=0;}
              }
              pmidi[inx][i]=midi;
            }
            inx++;
          }// bestmöglichen Takt suchen
          // Pruefe, ob Takt innerhalb des %-Gültigkeitsbereichs mindestens einen korregierten Ton hat, wenn die Ursprungsfrequenz einen hat:
          for (int q = 0;q < inx; q++ )
          {
            perlaubt[q] = true;
            for (int u = 0;u < pmidi[q].length; u++ )
            {
              if (pmidi[q][u]>0 && pmidi[pmidi.length/2][u]==0 || pmidi[q][u]==0 && pmidi[pmidi.length/2][u]>0)
              {perlaubt[q] = false;}
            }
          }
          
          
          // The cost is the sum, over all voices, of every leap from the last sounded note beyond
          // 7 semitones. For example 60 to 72 costs 5. The middle row is the starting best.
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
          
          // The lower half is scanned upward and the upper half downward. Because only a strictly
          // smaller cost replaces the best, the first candidate found wins a tie.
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
            percent=PERCENT;
          }
          
          }// wenn auto fixing
          // With radius 0 the percent given by the caller is used unchanged for every column.
          if (param[11]==0)
          {PERCENT=pakt;percent=pakt;}
          
          // MIDICORR:
          for (int i = 0;i < midiscore.length; i++ )
          {
            {
              int a = freqscore[(0+i)][k];
              int b = freqscore[(1+i)%freqscore.length][k];
              int c = freqscore[(2+i)%freqscore.length][k];
              int f = a*b*c*percent;
              double df = (f*(double)(1/100.0f));
              int midi=emo.f2m(df,12);
              // Unlike the search above, every voice here is range-checked, using midimin/midimax
              // cyclically.
              if (midi < midimin[i % midimin.length] || midi > midimax[i % midimin.length]){midi=0;}
              
              for (int iii = 0;iii < i; iii++ )
              {
                if (midiscore[iii][k] == midi){midi=0;}
              }
              midiscore[i][k]=midi;
            }
          }

          // Regel: Nur die erste Ziffer je Takt ist am Takt gebunden, die anderen bis zum Taktwechsel oder Tonwechsel
          for (int i = 0;i < midiscore.length; i++ )
          {
              // Following columns that hold the same pitch in this voice are zeroed, so only the
              // first column of such a run keeps the note.
              int m = midiscore[i][k];
              if (m>0)
              {
                for (int q = k+1;q < midiscore[i].length && midiscore[i][q]==m ; q++ )
                {
                  midiscore[i][q] = 0;
                }
              }
          }
          
          // midialt keeps the last sounded note per voice. A rest does not reset it, so leaps are
          // measured across rests.
          for (int i = 0;i < midiscore.length; i++ )
          {
            if (midiscore[i][k] > 0)
            midialt[i] = midiscore[i][k];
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
   * One left/right gain pair per instrument, alternating which side is louder.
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
    // All four instruments accept MIDI 21 to 108, the 88-key piano range. play() and stop() ignore
    // notes outside this range.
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
    // The chain runs from instruments to channels, then to the mapper, then to the buffer, then to
    // the soundcard. Every stage takes its predecessor's sink as source and is registered as its
    // successor. All stages get the same sample rate, buffer size and channel count. For example
    // 512 samples at 44100 Hz is about 11.6 ms per buffer.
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
      inst[voice].stop(FADE_OUT_MS, midi);
    }
  }
  
  public boolean play(int voice, int midi, float gain_left, float gain_right)
  {
    if (midi>=inst[voice].getMidimin() && midi<=inst[voice].getMidimax())
    {
      inst[voice].play(midi, gain_left, gain_right);
      return true;
    }
    // Returns false, and plays nothing, when the note is outside the instrument range.
    return false;
  }
}
}
