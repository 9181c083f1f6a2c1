/*
 * Collects page text with a newline after each appended string, keeping it in one buffer until a
 * table summary element is added. From then on, strings and summary elements go into an ordered
 * list, and the buffer stays as the fixed prefix. Later TableViewSummary values are merged into
 * the most recent summary element. toString joins the prefix and the list entries.
 */
package com.velvedex.wave.servlets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InserterPage
  implements InserterConstants, PageElementTypes
{
  private StringBuffer _buffer = null;

  private int _tableSummaryIndex = -1;
  private TableViewSummaryPageElement _tableSummary = null;

  private List _elements = null;

  /**
   * Holds the index of the last list entry, or -1 before fragmentation. It stays equal to the list
   * size minus one: for example, a summary at 0 plus one string (entries 1–2) places the next
   * summary at 3.
   */
  private int _elementCount = -1;

  private static final String _NEWLINE = "\n";

  //
  //  PUBLIC INTERFACE
  //
  public InserterPage(int initialSize) {
    _buffer = new StringBuffer(initialSize);
  }

  public InserterPage() {
    this(1024);
  }

  public TableViewSummaryPageElement getTableSummaryPageElement() {
    return _tableSummary;
  }

  public boolean provideTableSummary() {
    return _tableSummaryIndex != -1;
  }

  public void append(StringBuffer buffer) {
    append(buffer.toString());
  }

  public void append(String string) {
    if (fragmented()) {
      _elements.add(string);
      _elements.add(_NEWLINE);
      _elementCount += 2;
    }
    else {
      _buffer.append(string).append(_NEWLINE);
    }
  }

  public void append(TableViewSummary element) {
    // A null summary is ignored.
    if (element == null) {
    }
    else {
      if (_elementCount == -1) {
        _elements = new ArrayList();
      }

      // The first summary is wrapped in a new element, and any later ones join the element at
      // _tableSummaryIndex.
      if (_tableSummaryIndex == -1) {
        addTableViewSummary(element);
      }
      else {
        addTableViewSummary(element,
            (TableViewSummaryPageElement)_elements.get(_tableSummaryIndex));
      }
    }
  }

  public void append(TableViewSummaryPageElement pageElement) {
    if (_elementCount == -1) {
      _elements = new ArrayList();
    }

    ++_elementCount;

    _elements.add(pageElement);
    // The index is recorded after the increment so that it matches the element's list position.
    _tableSummaryIndex = _elementCount;
    _tableSummary = pageElement;
  }

  @Override
  public String toString() {
    if (fragmented()) {
      return aggregateToString();
    }

    return _buffer.toString();
  }

  protected String aggregateToString() {
    Iterator iterator = _elements.iterator();
    // Buffered text from before fragmentation comes first, followed by the list entries in
    // insertion order.
    StringBuffer result = new StringBuffer(_buffer.toString());
    Object currentItem = null;
    while (iterator.hasNext()) {
      currentItem = iterator.next();
      result.append(currentItem.toString());
    }

    return result.toString();
  }

  private boolean fragmented() {
    return (_elementCount != -1);
  }

  private void addTableViewSummary(TableViewSummary element) {
    append(new TableViewSummaryPageElement(element));
  }

  private void addTableViewSummary(TableViewSummary element,
    TableViewSummaryPageElement pageElement) {
    pageElement.append(element);
  }

}
