package com.evvivia.dordano.paperboy.search;

/**
 * One result of a {@link SearchResultSection}: a match the user can choose.
 */
public class SearchResultItem {

  private long id;
  private long searchResultSectionId;
  private String title;
  private String detail;
  private String detail2;
  private boolean hidden;
  private String imageId;
  private String imageUrl;
  private String resultUrl;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getSearchResultSectionId() {
    return searchResultSectionId;
  }

  public void setSearchResultSectionId(long searchResultSectionId) {
    this.searchResultSectionId = searchResultSectionId;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDetail() {
    return detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }

  public String getDetail2() {
    return detail2;
  }

  public void setDetail2(String detail2) {
    this.detail2 = detail2;
  }

  /** @return whether the item is shown only when the list shows all results */
  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /** @return the server's id of the matched image, sent back when the item is chosen */
  public String getImageId() {
    return imageId;
  }

  public void setImageId(String imageId) {
    this.imageId = imageId;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  /** @return the url the item opens */
  public String getResultUrl() {
    return resultUrl;
  }

  public void setResultUrl(String resultUrl) {
    this.resultUrl = resultUrl;
  }

  @Override
  public String toString() {
    return title;
  }
}
