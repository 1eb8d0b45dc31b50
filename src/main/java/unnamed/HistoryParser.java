/*
 * Extracts played-song rows from an HTML table with regular expressions rather than an HTML
 * parser.
 */
package unnamed;

import android.text.Html;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HistoryParser {
    /**
     * DOTALL lets a row span several lines, and the lazy group ends each match at the nearest
     * closing tag.
     */
    private static final Pattern ROW = Pattern.compile("<tr[^>]*>(.*?)</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CELL = Pattern.compile("<td[^>]*>(.*?)</td>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    // A Shoutcast played.html table gives one "time  song" line a row, in page order; the header
    // row and rows without both cells are left out.
    public static ArrayList<String> parse(String html) {
        ArrayList<String> lines = new ArrayList<>();
        if (html == null) return lines;
        Matcher row = ROW.matcher(html);
        while (row.find()) {
            Matcher cell = CELL.matcher(row.group(1));
            // Only the first two cells are read, since each find() moves to the next cell. For
            // example, "<tr><td>12:00</td><td>A - B</td></tr>" gives "12:00  A - B".
            String time = cell.find() ? text(cell.group(1)) : "";
            String song = cell.find() ? text(cell.group(1)) : "";
            if (!time.isEmpty() && !song.isEmpty() && !time.equalsIgnoreCase("Played @")) {
                lines.add(time + "  " + song);
            }
        }
        return lines;
    }

    private static String text(String cell) {
        // Html.fromHtml decodes entities and drops inner tags, leaving plain text.
        return Html.fromHtml(cell).toString().trim();
    }
}
