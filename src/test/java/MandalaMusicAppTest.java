/*
 * Runs one instance of the sketch under JUnit in a temporary sketch folder and drives it with
 * synthetic key and mouse events posted to its event queue. The tests then check its fields, the
 * files it writes, what it prints, the UDP datagrams it sends and the level of its audio buffer.
 * All tests share that single app and folder and run in @Order order, so every test after the
 * first starts with fresh() to reset memory 0 and the toggles left on by earlier tests. Each input
 * helper waits a couple of drawn frames, because the sketch handles events on its own thread while
 * the assertions read its fields from the test thread.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * One running sketch, started as its main starts it but in a fresh sketch folder, driven by
 * key and mouse events that it handles on its own thread. Needs a display (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MandalaMusicAppTest {

  static MandalaMusicApp56_PD_KLAR_PIANO app;
  static File dir;
  static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  @BeforeAll
  static void start() throws Exception {
    // A new empty folder means no memory files exist yet, so the first test can check that
    // starting the sketch writes them.
    dir = Files.createTempDirectory("mandala").toFile();
    app = new MandalaMusicApp56_PD_KLAR_PIANO();
    // The --sketch-path argument makes every file the sketch reads or writes resolve inside dir,
    // where lines() and the File checks look.
    PApplet.runSketch(new String[]{"--sketch-path=" + dir, "MandalaMusicApp56_PD_KLAR_PIANO"}, app);
    // Setup counts as done once the player exists and a second frame has been drawn; the 30 s
    // allows for a slow display start.
    assertTrue(waitFor(() -> app.player != null && app.frameCount > 1, 30000), "setup ran");
  }

  // --- helpers ---

  static boolean waitFor(BooleanSupplier condition, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      // Returns false instead of throwing, so each caller asserts with its own message.
      if (System.currentTimeMillis() > end) return false;
      sleep(20);
    }
    return true;
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // The interruption is rethrown unchecked so sleep() can be called inside Runnable lambdas
      // such as the one passed to printed().
      throw new RuntimeException(e);
    }
  }

  static void waitFrames(int n) {
    // The current frame count is captured first; the wait needs n frames beyond it, and fails if
    // drawing stalls for 5 s.
    int f = app.frameCount;
    assertTrue(waitFor(() -> app.frameCount >= f + n, 5000), "the sketch draws on");
  }

  static void key(char c) {
    // A press and a release carrying the char are queued; the sketch only dispatches them on its
    // own thread at a later frame.
    app.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, c, 0));
    app.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.RELEASE, 0, c, 0));
    // Two frames guarantee the queued events have been handled before the caller reads any field.
    waitFrames(2);
  }

  static void mouse(int action, float x, float y) {
    // Coordinates are rounded to whole pixels; the button is LEFT with a click count of 1. No
    // frame wait here, since callers post several events first.
    app.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, Math.round(x), Math.round(y), PApplet.LEFT, 1));
  }

  static void click(float x, float y) {
    mouse(MouseEvent.PRESS, x, y);
    mouse(MouseEvent.RELEASE, x, y);
    waitFrames(2);
  }

  // digit c into grid cell (i,k)
  static void cell(int i, int k, char c) {
    key(c);
    // d is the cell size, with the grid filling the sketch height in MSIZE cells: if the height
    // were 600 and MSIZE 12, d is 50 and cell (1,0) is clicked at x=25, y=75. The row i gives y
    // and the column k gives x.
    float d = (float) app.height / app.MSIZE;
    click(k * d + d / 2, i * d + d / 2);
  }

  // a 2x2 frame at (i,k): a and b alternate around its border
  static void frame(int i, int k, char a, char b) {
    // Visiting top-left, bottom-left, bottom-right and top-right makes the digits around the 2x2
    // border read a,b,a,b.
    cell(i, k, a);
    cell(i + 1, k, b);
    cell(i + 1, k + 1, a);
    cell(i, k + 1, b);
  }

  static void drag(MandalaMusicApp56_PD_KLAR_PIANO.RingSlider s, float value) {
    // A value becomes an angle by its fraction of the range times 2π: with VMIN 0, VMAX 200 and
    // VALUE 100 the angle is π, the left edge of the ring at radius r.
    float from = PApplet.TWO_PI * (s.VALUE - s.VMIN) / (s.VMAX - s.VMIN);
    float to = PApplet.TWO_PI * (value - s.VMIN) / (s.VMAX - s.VMIN);
    // The press lands on the current handle position, the drag moves it to the target angle and
    // the release there sets the value.
    mouse(MouseEvent.PRESS, s.x + s.r * PApplet.cos(from), s.y + s.r * PApplet.sin(from));
    mouse(MouseEvent.DRAG, s.x + s.r * PApplet.cos(to), s.y + s.r * PApplet.sin(to));
    mouse(MouseEvent.RELEASE, s.x + s.r * PApplet.cos(to), s.y + s.r * PApplet.sin(to));
    waitFrames(2);
  }

  // memory 0, written anew, with UPDATE, MUTE, the hotspot and recording off
  static void fresh() {
    // Waits until 10 s after TTTT, because the first test shows that a touch during that window
    // only prolongs the instructions and enters nothing.
    assertTrue(waitFor(() -> System.currentTimeMillis() >= app.TTTT + 10000, 30000));
    // HOTSPOTM is 1 when on and -1 after a failed bind, and 'u' returns both states to 0, as the
    // hotspot test shows.
    if (app.HOTSPOTM != 0) key('u');
    key('n');
    // 'w' and 'm' toggle, so they are pressed only when the flag is on.
    if (app.UPDATE) key('w');
    if (app.MUTE) key('m');
    // '#' rewrites every memory file, as the init test checks.
    key('#');
    key('b');
    key('a');
  }

  static List<String> lines(String name) throws Exception {
    return Files.readAllLines(new File(dir, name).toPath());
  }

  // what the sketch prints meanwhile, without the player's lines
  static String printed(Runnable r) {
    // The real stream is kept so the finally block restores it even when an assertion inside r
    // fails.
    PrintStream out = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b, true));
    try {
      r.run();
    } finally {
      System.setOut(out);
    }
    // The player's own "v=.. vv=.." and "play v:..." lines are removed together with their
    // newline, so only the sketch's listing and dump text is compared.
    return b.toString().replaceAll("(v=\\d+ vv=\\d+|play v:[^\\n]*)\\n", "");
  }

  // summed |sample| of the left and right channel in the buffer that Channel2Buffer hands to Soundcard
  static double[] level() {
    // The sink interleaves the channels, so even indices are left and odd ones right: [0.1, -0.3,
    // 0.2, 0] gives left 0.3 and right 0.3.
    double[] b = app.seq.channel2buffer.getSink();
    double[] lr = new double[2];
    for (int i = 0; i < b.length; i++) lr[i % 2] += Math.abs(b[i]);
    return lr;
  }

  static boolean loud() {
    double[] lr = level();
    // Any nonzero sample counts as sound; only an all-zero buffer is silent.
    return lr[0] + lr[1] > 0;
  }

  static String receive(DatagramSocket s) throws Exception {
    // A 100-byte buffer is ample for the 10- and 27-character messages these tests expect.
    DatagramPacket p = new DatagramPacket(new byte[100], 100);
    // Blocks until a datagram arrives; the socket's timeout makes it throw SocketTimeoutException
    // instead.
    s.receive(p);
    return new String(p.getData(), 0, p.getLength());
  }

  @Test
  @Order(1)
  void startWritesTheMemoriesAndShowsMemoryZeroAfterTheInstructions() throws Exception {
    // Ten memories, 0 to 9, with four files each.
    for (int n = 0; n < 10; n++) {
      for (String f : new String[]{"mandala", "paramlist", "frames", "history"}) {
        assertTrue(new File(dir, f + n + ".txt").exists(), f + n);
      }
    }
    // Memory 3 is written with the Example1 grid and 17 frames.
    assertArrayEquals(app.new Example1().m, app.loadMandala(3));
    assertEquals(17, app.loadFrames(3).size());
    assertEquals(0, app.param[7]);
    assertEquals(12, app.MANDALA.get().length);
    assertEquals("NEXT:0", app.button[5].label);

    // a touch while the instructions show keeps them longer and enters nothing
    assertTrue(System.currentTimeMillis() < app.TTTT + 10000, "the instructions show");
    long shown = app.TTTT;
    // Waiting 5 ms makes the renewed TTTT strictly greater than the saved one.
    sleep(5);
    // height/24 is the centre of cell (0,0) on the 12-cell grid of memory 0.
    click(app.height / 24f, app.height / 24f);
    assertTrue(app.TTTT > shown);
    assertTrue(app.history.isEmpty());
  }

  @Test
  @Order(2)
  void aDigitIsChosenByKeyOrOnTheRing() {
    fresh();
    key('4');
    assertEquals(4, app.INX);
    // 7 is the segment at the bottom of the ring
    click(app.ringselectnumber.x, app.ringselectnumber.y + app.ringselectnumber.r * 0.75f);
    assertEquals(7, app.INX);
  }

  @Test
  @Order(3)
  void digitsWhoseBorderRepeatsRecordAFrame() {
    fresh();
    frame(0, 0, '1', '2');
    assertEquals(1, app.frames.size());
    assertArrayEquals(new int[]{0, 0, 2}, app.frames.get(0));
    // Each of the four digits adds one history entry; entry 1 begins with the second cell's row 1,
    // column 0 and digit 2.
    assertEquals(4, app.history.size());
    assertArrayEquals(new int[]{1, 0, 2}, java.util.Arrays.copyOf(app.history.get(1), 3));
    assertEquals(2, app.MANDALA.get()[1][0]);

    // 1 2 3 4 around a square doesn't repeat
    cell(0, 5, '1');
    cell(1, 5, '2');
    cell(1, 6, '3');
    cell(0, 6, '4');
    assertEquals(1, app.frames.size());
    assertEquals(8, app.history.size());

    // the digit is only tried on a frame that still has empty cells, not left there
    int[][] m = new int[12][12];
    // Called directly on an empty 12x12 grid; the cell it works on must stay 0 afterwards.
    app.FRAMETOOLS.newFramesFinished(5, 5, 3, m, new ArrayList<>());
    assertEquals(0, m[5][5]);
  }

  @Test
  @Order(4)
  void aDigitOnAFrameRecoloursItUnlessTheFrameUsesItOrTheCellHoldsIt() {
    fresh();
    frame(0, 0, '1', '2');
    // 3 is used by neither the frame nor the cell, so both cells holding 1 become 3, in the shown
    // grid and in MANDALA.
    cell(0, 0, '3');
    assertEquals(3, app.mandala[1][1]);
    assertEquals(3, app.MANDALA.get()[1][1]);
    assertEquals(3, app.history.get(2)[2]);

    // 2 is already one of the frame's digits and the following 3 meets a cell that holds 3, so
    // neither adds history or frames.
    cell(0, 0, '2');
    cell(0, 0, '3');
    assertEquals(3, app.mandala[0][0]);
    assertEquals(2, app.mandala[0][1]);
    assertEquals(4, app.history.size());
    assertEquals(1, app.frames.size());
  }

  @Test
  @Order(5)
  void backRemovesTheLastFrameButKeepsCellsOfOtherFrames() {
    fresh();
    frame(0, 0, '1', '2');
    // With (0,1)=2 and (1,1)=1 from the first frame, these two digits close a second 2x2 frame
    // over columns 1 and 2.
    cell(1, 2, '2');
    cell(0, 2, '1');
    assertEquals(2, app.frames.size());

    // 'z' removes only the last frame: its own cells in column 2 empty, while the cells it shares
    // with the first frame keep their digits.
    key('z');
    assertEquals(1, app.frames.size());
    assertEquals(0, app.mandala[0][2]);
    assertEquals(0, app.MANDALA.get()[1][2]);
    assertEquals(2, app.mandala[0][1]);
    assertEquals(1, app.MANDALA.get()[1][1]);
    assertEquals(4, app.history.size());
  }

  @Test
  @Order(6)
  void clearEmptiesGridFramesAndHistory() {
    fresh();
    frame(0, 0, '1', '2');
    key('x');
    assertTrue(app.frames.isEmpty());
    assertTrue(app.history.isEmpty());
    assertTrue(app.isEmpty(app.mandala));
    assertTrue(app.isEmpty(app.MANDALA.get()));
  }

  @Test
  @Order(7)
  void saveWritesTheMemoryAndLoadReadsItBack() throws Exception {
    fresh();
    frame(0, 0, '1', '2');
    key('s');
    // Memory 0 is saved as one 12-digit line per grid row, one frames value per line, and 16
    // history lines for the four entries.
    assertEquals("120000000000", lines("mandala0.txt").get(0));
    assertEquals(List.of("0", "0", "2"), lines("frames0.txt"));
    assertEquals(16, lines("history0.txt").size());

    key('x');
    key('l');
    assertArrayEquals(new int[]{0, 0, 2}, app.frames.get(0));
    assertEquals(4, app.history.size());
    assertEquals(2, app.MANDALA.get()[0][1]);
    assertEquals(2, app.mandala[0][1]);
  }

  @Test
  @Order(8)
  void nextThreeTimesShowsTheExampleAndWrapsAfterMemoryNine() {
    fresh();
    // Three 'y' presses step to memory 3, the example with an 18-cell grid and 17 frames.
    key('y');
    key('y');
    key('y');
    assertEquals(3, app.param[7]);
    assertEquals(18, app.MSIZE);
    assertArrayEquals(app.new Example1().m, app.MANDALA.get());
    assertEquals(17, app.frames.size());
    assertEquals("NEXT:3", app.button[5].label);

    key('j');
    assertEquals(36, app.mandala.length);
    // After 'j', one more 'y' lands on memory 0 with its 12-cell grid.
    key('y');
    assertEquals(0, app.param[7]);
    assertEquals(12, app.MANDALA.get().length);
  }

  @Test
  @Order(9)
  void aMemoryLoadedWithUpdateOnKeepsItsOwnWheels() {
    fresh();
    // The loaded memory brings its own wheel values, and the BPM slider shows the same 126 as
    // param[9].
    key('w');
    key('d');
    assertEquals(550, app.param[8]);
    assertEquals(126, app.param[9]);
    assertEquals(126, app.sliderBPM.get());
  }

  @Test
  @Order(10)
  void updateTurnsTheFramesIntoAScoreThatThePlayerPlays() {
    fresh();
    key('d');
    key('w');
    assertTrue(app.UPDATE);
    // One score row for each of the example's 17 frames; 'z' below drops one.
    assertEquals(17, app.score.midiscore.length);
    // a pitch repeated in the next columns is held, not struck again
    for (int[] row : app.score.midiscore) {
      // No row may strike the same nonzero pitch in two adjacent columns.
      for (int k = 1; k < row.length; k++) assertFalse(row[k] > 0 && row[k] == row[k - 1], "column " + k);
    }
    int tic = app.player.tic;
    assertTrue(waitFor(() -> app.player.tic > tic + 1, 3000));
    assertTrue(waitFor(MandalaMusicAppTest::loud, 5000));

    key('z');
    assertEquals(16, app.score.midiscore.length);
  }

  @Test
  @Order(11)
  void theWheelsSetTempoFactorAndRangeOnRelease() {
    fresh();
    key('d');
    key('w');
    // clone() on a 2D array copies only the outer array, so each row is cloned too; otherwise
    // in-place edits of the score would show up in before.
    int[][] before = app.score.midiscore.clone();
    for (int i = 0; i < before.length; i++) before[i] = before[i].clone();

    drag(app.sliderBPM, 75);
    drag(app.sliderPERCENT, 300);
    drag(app.sliderPDRIVE, 400);
    // A delta of 1 allows for the rounding of angles to pixels.
    assertEquals(75, app.param[9], 1);
    assertEquals(300, app.param[8], 1);
    assertEquals(400, app.param[11], 1);
    assertFalse(java.util.Arrays.deepEquals(before, app.score.midiscore));
    // The player's step in ms is 60000 divided by the BPM in int arithmetic: 75 BPM gives 800.
    assertTrue(waitFor(() -> app.player.DT == 60000 / app.param[9], 3000));
  }

  @Test
  @Order(12)
  void voicesCyclesTheCombinationsThatThePlayerPlays() {
    fresh();
    key('q');
    assertEquals(5, app.param[10]);
    assertEquals("VOICE1.3.", app.button[9].label);
    // Combination 5 makes the player play two sources, the second being source 2.
    assertTrue(waitFor(() -> app.player.lastmidi.length == 2 && app.player.SOURCES[1] == 2, 3000));
    for (int i = 0; i < 10; i++) key('q');
    assertEquals(0, app.param[10]);
    assertEquals("VOICE1...", app.button[9].label);
  }

  @Test
  @Order(13)
  void viewCyclesNumbersSymbolsPianoRollAndMandala() {
    fresh();
    key('d');
    int[] views = new int[4];
    for (int i = 0; i < 4; i++) {
      key('v');
      views[i] = app.param[6];
      waitFrames(3);
      // In view 3 the pixel at (2,2) must turn RGB 0x000037; the mask drops the alpha byte.
      if (app.param[6] == 3) assertTrue(waitFor(() -> (app.get(2, 2) & 0xffffff) == 0x000037, 2000), "mandala view");
    }
    // From the memory 'd' loads, 'v' cycles the views 2, 3, 0, 1 and back to the start.
    assertArrayEquals(new int[]{2, 3, 0, 1}, views);
  }

  @Test
  @Order(14)
  void muteStopsTheSoundAndUnmuteBringsItBack() {
    fresh();
    key('d');
    key('w');
    assertTrue(waitFor(MandalaMusicAppTest::loud, 5000));
    key('m');
    assertTrue(app.MUTE);
    assertEquals(255, app.button[10].R);
    assertTrue(waitFor(() -> !loud(), 3000));
    // The buffer must stay silent for a further second, not just between two notes.
    sleep(1000);
    assertFalse(loud());
    key('m');
    assertTrue(waitFor(MandalaMusicAppTest::loud, 5000));
  }

  @Test
  @Order(15)
  void hotspotSendsEachNoteToTheSenderOfADatagram() throws Exception {
    fresh();
    key('d');
    key('w');
    // The test plays the receiving side: loopback port 6100, to which the sketch answers.
    try (DatagramSocket pd = new DatagramSocket(6100, LOOPBACK)) {
      pd.setSoTimeout(5000);
      key('u');
      assertEquals(1, app.HOTSPOTM);
      // A datagram from 6100 to the sketch's port 6000 makes the sketch store the sender's address
      // in IPADDRESS and send notes back there.
      pd.send(new DatagramPacket("pd".getBytes(), 2, LOOPBACK, 6000));
      assertTrue(waitFor(() -> LOOPBACK.getHostAddress().equals(app.IPADDRESS), 3000));
      // A live note is ten digits and begins with a source digit 0 to 3.
      assertTrue(receive(pd).matches("[0-3]\\d{9}"));
      key('u');
      assertEquals(0, app.HOTSPOTM);
    }
    // Binding 6000 again succeeds only if switching the hotspot off released the port.
    new DatagramSocket(6000).close();

    // a port that is in use
    try (DatagramSocket busy = new DatagramSocket(6000)) {
      key('u');
      assertEquals(-1, app.HOTSPOTM);
      assertEquals(255, app.button[2].R);
      key('u');
      assertEquals(0, app.HOTSPOTM);
    }
  }

  @Test
  @Order(16)
  void aRecordingIsSentAgainBetweenOnesAndNinesAndSaved() throws Exception {
    fresh();
    key('d');
    key('w');
    key('p');
    List<String> live = new ArrayList<>();
    List<String> sent = new ArrayList<>();
    try (DatagramSocket pd = new DatagramSocket(6100, LOOPBACK)) {
      pd.setSoTimeout(200);
      key('u');
      pd.send(new DatagramPacket("pd".getBytes(), 2, LOOPBACK, 6000));
      long end = System.currentTimeMillis() + 3000;
      // Collects for at least 3 s and until two live notes arrive; each timeout fails once 8 s
      // have passed.
      while (System.currentTimeMillis() < end || live.size() < 2) {
        try {
          live.add(receive(pd));
        } catch (SocketTimeoutException e) {
          assertTrue(System.currentTimeMillis() < end + 5000, "notes arrive");
        }
      }
      // Switching the hotspot off makes the sketch resend the recording between a marker of 27
      // ones and one of 27 nines; a gap of 3 s ends the wait with an exception.
      key('u');
      pd.setSoTimeout(3000);
      for (String s = ""; !s.equals("999999999999999999999999999"); ) {
        s = receive(pd);
        sent.add(s);
      }
    }
    // Messages before the ones marker are still live notes.
    int start = sent.indexOf("111111111111111111111111111");
    live.addAll(sent.subList(0, start));
    // The recording is what lies between the two markers, excluding both.
    List<String> score = sent.subList(start + 1, sent.size() - 1);
    assertFalse(score.isEmpty());
    assertEquals(score, lines("arr.txt"));
    for (String s : score) {
      // time, tic, source, 1, note, velocity, sustain
      assertTrue(s.matches("\\d{12}00[0-3]001\\d{9}"), s);
      // Each 27-digit record is 12 time digits, 00, the source digit, 001 and 9 more digits; the
      // source digit plus those last nine must equal a live message, as in "2" + "060100050"
      // giving "2060100050".
      assertTrue(live.contains(s.substring(14, 15) + s.substring(18)), s);
    }
  }

  @Test
  @Order(17)
  void saveScoreWritesAFileForEachPlayingVoice() throws Exception {
    fresh();
    key('d');
    key('w');
    key('r');
    for (int v = 0; v < 4; v++) {
      File f = new File(dir, "voice" + v + ".txt");
      assertTrue(waitFor(f::exists, 3000), f.getName());
    }
    List<String> voice0 = lines("voice0.txt");
    // voice0.txt holds groups of four lines.
    assertEquals(0, voice0.size() % 4);
    int p = Integer.parseInt(voice0.get(0));
    // Its first line is a column index p, and its second is the pitch in score row 0 at that
    // column.
    assertEquals(app.score.midiscore[0][p], Integer.parseInt(voice0.get(1)));
  }

  @Test
  @Order(18)
  void listingPrintsTheStateAsJavaArrays() {
    fresh();
    frame(0, 0, '1', '2');
    String out = printed(() -> key('k'));
    assertTrue(out.contains("int[][] m={\n    {1,2,0,0,0,0,0,0,0,0,0,0},\n    {2,1,0,0,0,0,0,0,0,0,0,0},\n"), out);
    // After fresh() and one frame, param holds these twelve values.
    assertTrue(out.contains("int[] param = {0,12,0,0,0,1,0,0,100,60,4,0};"), out);
    assertTrue(out.contains("int[][] frames = {\n    {0,0,2}\n};"), out);
    assertTrue(out.contains("int[][] history = {\n    {0,0,1,"), out);
  }

  @Test
  @Order(19)
  void dumpPrintsTheFourFilesOfTheMemoryOnce() {
    fresh();
    frame(0, 0, '1', '2');
    key('s');
    String out = printed(() -> {
      key('+');
      // Output printed within 300 ms after the key's frames is still captured before System.out is
      // restored.
      sleep(300);
    });
    assertTrue(out.contains("name: frames0.txt s.length=3\n0.: 0\n1.: 0\n2.: 2\nname: frames0.txt\n"), out);
    assertTrue(out.contains("name: history0.txt s.length=16"), out);
    assertTrue(out.contains("name: paramlist0.txt s.length=12"), out);
    assertTrue(out.contains("name: mandala0.txt s.length=12\n0.: 120000000000\n"), out);
    // Splitting on the marker gives one piece more than it occurs, so exactly one mandala0 dump is
    // required.
    assertEquals(1, out.split("name: mandala0.txt s.length").length - 1);
  }

  @Test
  @Order(20)
  void initWritesAllMemoriesAnew() throws Exception {
    fresh();
    frame(0, 0, '1', '2');
    key('s');
    // Memory 3 is emptied and saved, then '#' must write it back with its 17 frames and leave
    // memory 0 empty.
    key('y');
    key('y');
    key('y');
    key('x');
    key('s');
    key('#');
    assertTrue(lines("frames0.txt").isEmpty());
    assertEquals("000000000000", lines("mandala0.txt").get(0));
    assertEquals(17 * 3, lines("frames3.txt").size());
  }

  @Test
  @Order(21)
  void theLeftAndRightGainsOfANotePanIt() {
    fresh();
    // Muting keeps the player's notes out, so only the notes played below reach the buffer.
    key('m');
    assertTrue(waitFor(() -> !loud(), 3000));
    // Voice 0, MIDI 60, left gain 1 and right gain 0; the next note swaps the gains.
    app.seq.play(0, 60, 1f, 0f);
    assertTrue(waitFor(MandalaMusicAppTest::loud, 1000), "a note reaches the sound card");
    double[] left = level();
    // Waits for silence so the right-only note is measured without the left one.
    assertTrue(waitFor(() -> !loud(), 3000));
    app.seq.play(0, 60, 0f, 1f);
    assertTrue(waitFor(MandalaMusicAppTest::loud, 1000));
    double[] right = level();
    assertTrue(left[0] > left[1], "left: " + left[0] + " " + left[1]);
    assertTrue(right[1] > right[0], "right: " + right[0] + " " + right[1]);
  }

  @Test
  @Order(22)
  void aVoiceAddedOnTheSameScoreIsPlayedAndSaved() {
    fresh();
    key('d');
    key('q');
    assertEquals(0, app.param[10]);
    key('w');
    key('z');
    int tic = app.player.tic;
    assertTrue(waitFor(() -> app.player.tic > tic + 1, 3000));
    key('q');
    key('q');
    key('q');
    key('q');
    assertEquals(4, app.param[10]);
    key('r');
    // voice1.txt is removed after the 'r' key's frames and must be written again within 3 s.
    new File(dir, "voice1.txt").delete();
    assertTrue(waitFor(() -> new File(dir, "voice1.txt").exists(), 3000));
  }

  @Test
  @Order(23)
  void updateWithThreeFramesAndTheSearchRangeOn() {
    fresh();
    frame(0, 0, '1', '2');
    frame(0, 3, '3', '4');
    frame(0, 6, '5', '6');
    // Three frames give three score rows with the search-range wheel at 200; the frame wait checks
    // that the sketch keeps drawing.
    drag(app.sliderPDRIVE, 200);
    key('w');
    assertEquals(3, app.score.midiscore.length);
    waitFrames(3);
  }
}
