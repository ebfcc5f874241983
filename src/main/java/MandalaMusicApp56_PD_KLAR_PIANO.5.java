import hypermedia.net.UDP;

import java.util.ArrayList;

import processing.core.PApplet;

public class MandalaMusicApp56_PD_KLAR_PIANO extends PApplet {


    /**
     * Accepted MIDI note range per source 0 to 3; notes outside it count as rests both when
     * playing and when drawing.
     */
    int midimin[] = {64, 53, 36, 36};
    int midimax[] = {93, 84, 60, 60};


    /**
     * UDP is sent only when udp is set and HOTSPOTM is 1.
     */
    UDP udp = null;
    String IPADDRESS = "localhost";
    /**
     * the port the server is listening to
     */
    int PORT = 6100;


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
            this.pnr = pnr;
            long p = pnr;

            for (int i = 0; i < belegt.length; i++) {
                belegt[i] = false;
            }

            // Mixed-radix decoding: step i takes the digit p % (length - i) and picks the unused
            // index at that rank. Example with 3 places and pnr 3: digit 0 picks 0, then 1 % 2 = 1
            // picks 2 of {1,2}, and 1 remains, giving 0 2 1.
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
                // The last digit is taken modulo 1, so pnr and pnr % n! decode to the same order.
                p /= (reihenfolge.length - i);
            }
        }

        int rr[];
        boolean bb[];

        public long getNumber(int[] r) {
            maxAnzahl();
            // rr and bb are kept between calls and reallocated only when the length of r changes.
            if (rr == null || bb == null || r.length != rr.length) {
                rr = new int[r.length];
                bb = new boolean[r.length];
            }
            for (int i = 0; i < bb.length; i++) {
                bb[i] = false;
            }
            long n = 0;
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

                n += v;
                if (i < r.length - 1)
                    n = (r.length - 1 - i) * n;
            }
            return n;
        }

        /**
         * Returns the number of orders, places factorial; a long holds this only up to 20 places.
         */
        public long maxAnzahl() {
            long n = 1;
            for (int i = 0; i < reihenfolge.length; i++) {
                n *= i + 1;
            }
            return n;
        }

        /**
         * Prints every number from 0 to n! - 1 with its decoded order and the value getNumber
         * gives for it, so the work grows as n!.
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


    boolean MIDI = false;
    boolean MAINTENANCE = true;

    Seq seq;
    int VELMAX = 40;

    int[] param;
    Score score;
    int[][] KOMBI;
    boolean MUTE;
    int HOTSPOTM;

    public class Player implements Runnable {


        int lastmidi[];
        int lastsustain[];
        int lastvel[];

        int GRADUS[];
        int FREQ[];
        int sustain[] = new int[10];
        int sustinx = 0;
        int SUSTAIN = 0;

        int sustscore[] = null;
        int velscore[][] = null;


        Score score;

        public Player(Score score) {
            this.score = score;
            // The thread starts at once, after score is set; run reads param, KOMBI and seq
            // immediately, so they must be ready by then.
            new Thread(this).start();
        }

        boolean SAVESCORE = false;

        public void saveScore() {
            SAVESCORE = true;
        }

        long T = System.currentTimeMillis(), TTT = T;
        int tic = 0;

        long DT = 500;

        int SOURCES[] = new int[4];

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

            // MIDIUDPAKTIV gates the live note messages in run, and recording with them, so
            // nothing is sent or appended while the dump runs.
            MIDIUDPAKTIV = false;
            delay(200);
            println("START SENDING SCORE");
            // A line of 27 ones opens the dump and 27 nines close it; each record line is also 27
            // characters long.
            if (udp != null && HOTSPOTM == 1)
                udp.send("111111111111111111111111111", IPADDRESS, PORT);
            ArrayList<String> RECREC = new ArrayList<String>();

            for (int i = 0; i < REC.size(); i++) {
                int arr[] = REC.get(i);
                String s = "";
                // zero-padded fields: time (6), tic (6), then 3 digits each
                int ttt = arr[0];
                // Padding only adds zeros, so a time of 1000000 ms or more, or a later value over
                // 999, widens its field. Example: {1234, 5, 2, 1, 60, 35, 100} gives
                // 001234000005002001060035100.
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
            // arr.txt is overwritten on each stop; the second copy is named by the current time in
            // milliseconds.
            saveStrings("arr.txt", arr);
            saveStrings("arr" + System.currentTimeMillis() + ".txt", arr);

        }

        public void run() {

            T = System.currentTimeMillis();
            tic = 0;

            while (true) {

                // param[9] is beats per minute and must be nonzero, since the division below is
                // outside the try and an exception there ends this thread. BPM 120 gives a tic of
                // 500 ms.
                int BPM = param[9];

                // The KOMBI row chosen by param[10] enables sources 0 to 3, and SOURCES maps each
                // voice slot to its source. Row {1,0,1,0} gives VOICES 2 and SOURCES {0,2}.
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


                // Per-voice state is reallocated only when the voice count changes, so last values
                // carry over between tics.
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

                try {

                    int m[][] = score.midiscore;
                    int fm[][] = score.freqscore;

                    if (sustscore == null || sustscore.length != m[0].length) {
                        sustscore = new int[m[0].length];
                    }

                    if (velscore == null || velscore[0].length != m[0].length) {
                        velscore = new int[VOICES][m[0].length];
                    }


                    // The score loops: the column is tic modulo the length of row 0.
                    int t = tic % m[0].length;

                    for (int v = 0; v < VOICES; v++) {

                        int vv = SOURCES[v];
                        println("v=" + v + " vv=" + vv);

                        int MIDIMIDI = m[vv][t];
                        if (MIDIMIDI < midimin[vv] || MIDIMIDI > midimax[vv]) MIDIMIDI = 0;

                        if (v < m.length && MIDIMIDI > 0) {
                            // Pan gains run from 0.4 + 0.6 / VOICES up to 1.0 in opposite
                            // directions; with two voices, voice 0 gets 0.7 left and 1.0 right,
                            // voice 1 the reverse.
                            float LPAN = 0.4f + 0.6f * (v + 1) / VOICES;
                            float RPAN = 0.4f + 0.6f * (VOICES - v) / VOICES;

                            FREQ[v] = fm[vv][t];

                            // FREQ is set for this voice before the sum, so voices later in the
                            // loop, or silent this tic, contribute a frequency from an earlier
                            // tic.
                            GRADUS[v] = 0;
                            for (int w = 0; w < GRADUS.length; w++) { // alle
                                if (w != v) GRADUS[v] += gradusSuivitatis(FREQ[v], FREQ[w]);
                            }

                            // GRADUS 5 gives VEL 0.7; with LPAN 0.7 and VELMAX 40 the left gain is
                            // 0.7 * 10 * 0.7 * 40 / 127, about 1.54.
                            float VEL = 0.3f + GRADUS[v] * 0.08f;

                            if (!MIDI && !MUTE) seq.play(v, m[vv][t], VEL * 10 * LPAN * VELMAX / 127, VEL * 10 * RPAN * VELMAX / 127);

                            if (MIDI) {
                                int NOTE = lastmidi[v];
                            }


                            lastmidi[v] = m[vv][t];


                            // Sustain drops from 127 by the GRADUS of the first four voices,
                            // floored at 0; entries not yet updated this tic still hold earlier
                            // values.
                            int SUST = 127;
                            if (GRADUS.length >= 1) SUST -= GRADUS[0];
                            if (GRADUS.length >= 2) SUST -= GRADUS[1];
                            if (GRADUS.length >= 3) SUST -= GRADUS[2];
                            if (GRADUS.length >= 4) SUST -= GRADUS[3];
                            if (SUST < 0) SUST = 0;
                            // Ring buffer of the last 10 sustain values; it starts at zeros, so a
                            // first value of 100 gives a mean of 10.
                            sustain[sustinx] = SUST;
                            sustinx++;
                            sustinx %= sustain.length;
                            int sum = 0;
                            for (int q = 0; q < sustain.length; q++) {
                                sum += sustain[q];
                            }
                            SUSTAIN = sum / sustain.length;// MEAN

                            sustscore[tic % sustscore.length] = SUSTAIN;


                            // VEL 0.7 gives 70, halved to 35; the result is at most 63 and at
                            // least 20 unless MUTE is set.
                            int vel = (int) (VEL * 100);
                            if (vel > 127) vel = 127;

                            vel /= 2;
                            if (vel < 20 && !MUTE) vel = 20;

                            // sustscore has the score length, so this index equals t.
                            velscore[v][tic % sustscore.length] = vel;

                            lastvel[v] = vel;

                            if (udp != null && HOTSPOTM == 1 && MIDIUDPAKTIV) {
                                // message: source voice, then note, velocity and sustain as 3 digits each
                                String nachricht = "";

                                // The source is one digit, so source 2 with note 60, vel 35 and
                                // sustain 100 sends 2060035100.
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
                                    // Record layout: time since startRecording, column, source, a
                                    // constant 1, note, velocity, sustain.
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


                    // Writes four lines per nonzero note of each active source: column, note,
                    // velocity, sustain. velscore is indexed by voice slot, m by source. SAVESCORE
                    // is not cleared here, so the files are rewritten on every tic after
                    // saveScore.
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

                // Reached even after an exception in the try, which skips the rest of the tic
                // silently; TTT marks the end of the tic's work and drawScore scrolls from it.
                TTT = System.currentTimeMillis();

                tic++;

                // Sleeps only the rest of DT since T; a tic that ran over starts the next one at
                // once, with no catch-up.
                if (System.currentTimeMillis() < T + DT) delay((int) (T + DT - System.currentTimeMillis()));

                T = System.currentTimeMillis();

            }
        }// RUN

        public void drawScore(boolean LINIE, int DECKUNG) {

            fill(0);
            noStroke();
            // d is one MIDI step in pixels and also the width of one tic; with height 640, d is 5.
            float d = height / 128f;

            if (LINIE) {
                fill(127);
                rect(height * 0.5f - d * 0.5f - d, 0, d, height);
            }


            try {
                int m[][] = score.midiscore;

                float mx = height * 0.5f;
                int t = tic % m[0].length;

                // The current column sits at x = height / 2; XPLUS scrolls smoothly between tics,
                // e.g. by d / 2 half a DT after TTT.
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


}
