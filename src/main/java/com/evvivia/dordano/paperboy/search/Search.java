package com.evvivia.dordano.paperboy.search;

import android.graphics.Bitmap;

import com.calbera.shortcut.unbound.PaperboyApplication;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A picture search as kept in the search history: the picture, when it was taken, whether
 * it is still waiting for the server, and what the server (or the QR code reader) made of
 * it: a single result (title, detail, url) or sections of result items.
 */
public class Search {

  private long id;
  private String uuid;
  private String title;
  private String detail;
  private String url;
  private byte[] image;
  private Date searchTime;
  private boolean recognized;
  private long selectedSearchResultId;
  private double latitude;
  private double longitude;
  private boolean pending;
  private boolean qrcode;
  private List<SearchResultSection> sections = new ArrayList<SearchResultSection>();

  public Search() {
  }

  /**
   * Creates a search for a picture.
   *
   * @param title the title to show until the search has a result
   * @param image the JPEG picture
   * @param searchTime when the picture was taken
   * @param pending whether the picture still has to be sent to the server
   */
  public Search(String title, byte[] image, Date searchTime, boolean pending) {
    this.title = title;
    this.image = image;
    this.searchTime = searchTime;
    this.pending = pending;
  }

  /**
   * Turns this search into the result of a QR code found in its picture: takes the title,
   * detail, url and recognized state of the decoded code, marks it a QR code search that
   * is no longer pending and replaces the picture with the given barcode thumbnail.
   *
   * @param qrResult the search the QR code reader returned
   * @param thumbnail the image to keep in the history instead of the picture, may be null
   */
  public void modifyToQRSearch(Search qrResult, Bitmap thumbnail) {
    title = qrResult.getTitle();
    detail = qrResult.getDetail();
    url = qrResult.getUrl();
    recognized = qrResult.isRecognized();
    qrcode = true;
    pending = false;
    if (thumbnail != null) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      thumbnail.compress(Bitmap.CompressFormat.JPEG, PaperboyApplication.UPLOADED_JPG_QUALITY, stream);
      image = stream.toByteArray();
    }
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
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

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /** @return the JPEG picture of this search */
  public byte[] getImage() {
    return image;
  }

  public void setImage(byte[] image) {
    this.image = image;
  }

  public Date getSearchTime() {
    return searchTime;
  }

  public void setSearchTime(Date searchTime) {
    this.searchTime = searchTime;
  }

  public boolean isRecognized() {
    return recognized;
  }

  public void setRecognized(boolean recognized) {
    this.recognized = recognized;
  }

  /** @return the id of the search saved for the item chosen from this search's list, 0 if none */
  public long getSelectedSearchResultId() {
    return selectedSearchResultId;
  }

  public void setSelectedSearchResultId(long selectedSearchResultId) {
    this.selectedSearchResultId = selectedSearchResultId;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  /** @return whether the picture still has to be sent to the server */
  public boolean isPending() {
    return pending;
  }

  public void setPending(boolean pending) {
    this.pending = pending;
  }

  /** @return whether the result is the content of a QR code */
  public boolean isQrcode() {
    return qrcode;
  }

  public void setQrcode(boolean qrcode) {
    this.qrcode = qrcode;
  }

  public List<SearchResultSection> getSections() {
    return sections;
  }

  public void setSections(List<SearchResultSection> sections) {
    this.sections = sections != null ? sections : new ArrayList<SearchResultSection>();
  }

  public void addSection(SearchResultSection section) {
    sections.add(section);
  }

  /** @return whether the result is a list of sections rather than a single page */
  public boolean hasSections() {
    return !sections.isEmpty();
  }

  @Override
  public String toString() {
    return "Search[id=" + id + ", title=" + title + ", url=" + url + ", recognized=" + recognized
        + ", pending=" + pending + ", qrcode=" + qrcode + ", sections=" + sections.size() + "]";
  }
}
