/*
 * Turns tagged text into coloured runs once in layout, which must run again after setText or
 * setColor, and draw only replays those runs.
 */
package ralrarex.android.ui;

import java.util.Vector;

/**
 * A block of text with "\n" line breaks and colour tags "<co=RRGGBB>...</co>"; layout splits it
 * into runs, draw draws them with the top-left corner at (x, y) plus the margin.
 */
public class Label {
   private String text = "";
   private int color = Canvas.rgb(0, 0, 0);
   private int margin;
   /** Runs: {text, colour, line, x}. */
   private final Vector<Object[]> runs = new Vector<Object[]>();

   public void setColor(int color) {
      this.color = color;
   }

   public void setMargin(int margin) {
      this.margin = margin;
   }

   public void setText(String text) {
      this.text = text;
   }

   public String getText() {
      return text;
   }

   public void layout() {
      runs.removeAllElements();
      // The limit -1 keeps trailing empty lines, so "a\n" gives two lines.
      String[] lines = text.split("\n", -1);
      for (int line = 0; line < lines.length; line++) {
         String rest = lines[line];
         // Each line starts again in the base colour, even inside an open tag.
         int runColor = color;
         int x = 0;
         while (rest.length() > 0) {
            int tag = rest.indexOf('<');
            int end = tag < 0 ? -1 : rest.indexOf('>', tag);
            // A '<' with no later '>' is kept as plain text.
            String part = tag < 0 || end < 0 ? rest : rest.substring(0, tag);
            if (part.length() > 0) {
               runs.addElement(new Object[] { part, Integer.valueOf(runColor), Integer.valueOf(line), Integer.valueOf(x) });
               // The offset uses the default font's width, not the canvas's font. For
               // "a<co=FF0000>b</co>c", "b" starts at the width of "a" and "c" at the width of
               // "ab".
               x += Font.DEFAULT.stringWidth(part);
            }
            if (tag < 0 || end < 0) {
               break;
            }
            String name = rest.substring(tag + 1, end);
            if (name.startsWith("co=")) {
               // Opaque alpha is added; a value that is not hex throws NumberFormatException. Tags
               // other than co= and /co are dropped.
               runColor = 0xFF000000 | Integer.parseInt(name.substring(3), 16);
            } else if (name.equals("/co")) {
               runColor = color;
            }
            rest = rest.substring(end + 1);
         }
      }
   }

   public void draw(Canvas g, float x, float y) {
      int saved = g.getColor();
      // Lines are spaced by the canvas font's current height.
      int height = g.getFont().getHeight();
      for (int i = 0; i < runs.size(); i++) {
         Object[] run = runs.elementAt(i);
         g.setColor(((Integer) run[1]).intValue());
         g.drawString((String) run[0], x + margin + ((Integer) run[3]).intValue(), y + height * ((Integer) run[2]).intValue());
      }
      g.setColor(saved);
   }
}
