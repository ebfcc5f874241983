import processing.core.PApplet;

public class MandalaMusicApp56_PD_KLAR_PIANO extends PApplet {

  // Draws mandala symbols as layered circles and squares in the given and background colour.
  public class Symbol {

    /**
     * Draws symbol 1 to 9 centred on (x, y) at 80% of d, so d = 100 gives rings of 80, 64, 48, 32
     * and 16. Shapes are painted largest first, so each later fill covers the middle of the one
     * before; reordering hides the inner rings. back needs at least three entries, and col is a
     * packed colour.
     */
    public void draw(int number, float x, float y, float d, int col, int[] back) {

      // Symbols 1 to 9 have no outline. Only the default case turns the stroke on, and it stays on
      // after return.
      noStroke();

      float faktor = 0.8f;
      // Keeps the unscaled size for the default square, which is drawn at full d and not at 80%.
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
          // rect takes a corner, so half the side is subtracted to centre it, while ellipse is
          // centred on (x, y). Both rely on Processing's default rect and ellipse modes.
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
          // This circle is inscribed in the outer square. The corners of the col square still show
          // outside it, since its half diagonal is about 0.57 d against a radius of 0.5 d.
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
        // Any number outside 1 to 9 draws a plain back-coloured square with a black outline.
        default:
          stroke(0);
          fill(back[0], back[1], back[2]);
          rect(x - dd / 2, y - dd / 2, dd, dd);
          break;
      }
    }

    /**
     * Same as draw but without the 80% shrink, so the outermost shape spans the full d.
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
    // Processing requires fullScreen to be called from settings rather than setup when running
    // outside its editor.
    fullScreen();
  }

  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[]{
      "MandalaMusicApp56_PD_KLAR_PIANO"
    };
    // The sketch class name must come first, and any command line arguments are appended after it.
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }

  /**
   * Each method matches one of the PApplet mouse and draw callbacks, named the same way.
   */
  public interface iMode {

    public void draw();

    public void mousePressed();

    public void mouseDragged();

    public void mouseReleased();
  }
}
