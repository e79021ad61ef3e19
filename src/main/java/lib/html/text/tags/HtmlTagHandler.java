package lib.html.text.tags;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Handles the HTML tags that Html.fromHtml leaves out: list items (numbered inside ol, bulleted
 * otherwise) and table rows and cells, which are written as lines and spaced cells.
 */
public class HtmlTagHandler implements Html.TagHandler {
  // One entry per open list: the next item number of an ol, or -1 for a ul.
  private final Deque<Integer> lists = new ArrayDeque<>();

  @Override
  public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
    String name = tag.toLowerCase();
    if (name.equals("ul") || name.equals("ol")) {
      if (opening) {
        lists.push(name.equals("ol") ? 1 : -1);
      } else if (!lists.isEmpty()) {
        lists.pop();
      }
      newLine(output);
    } else if (name.equals("li")) {
      if (opening) {
        newLine(output);
        Integer number = lists.peek();
        if (number != null && number > 0) {
          lists.pop();
          lists.push(number + 1);
          output.append(number + ". ");
        } else {
          output.append("\u2022 ");
        }
      } else {
        newLine(output);
      }
    } else if (name.equals("tr")) {
      newLine(output);
    } else if ((name.equals("td") || name.equals("th")) && !opening) {
      output.append(' ');
    }
  }

  private static void newLine(Editable output) {
    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
      output.append('\n');
    }
  }
}
