package com.evvivia.dordano.paperboy.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A captioned group of result items of a {@link Search}.
 */
public class SearchResultSection {

  private long id;
  private long searchResultId;
  private String header;
  private final List<SearchResultItem> items = new ArrayList<SearchResultItem>();

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  /** @return the id of the search this section belongs to */
  public long getSearchResultId() {
    return searchResultId;
  }

  public void setSearchResultId(long searchResultId) {
    this.searchResultId = searchResultId;
  }

  /** @return the section's caption: the medium type name the list translates */
  public String getHeader() {
    return header;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public List<SearchResultItem> getItems() {
    return items;
  }

  public void addItem(SearchResultItem item) {
    items.add(item);
  }
}
